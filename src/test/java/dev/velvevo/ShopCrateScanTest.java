/*
 * Writes shop, treasure and scan-chapter configs, then starts the host world once for all tests.
 * The tests drive the game through exec command strings, or through payloads sent as a client
 * would. They check the printed output, the player's progress and the inventory. All tests share
 * the same static host and player, so crate and diamond checks compare against counts taken first,
 * and the shop test sets tokens explicitly.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.screen.CrateScreen;
import dev.velvevo.client.screen.ShopScreen;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.TimedStage;
import dev.velvevo.registry.ModItems;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Token shop, treasure crates, timed stages, scan tasks. */
class ShopCrateScanTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // "pick" costs 10 and allows 2 purchases in total, as the buy test checks. "apple" costs
        // 10 with no limit. The 24-hour reset gives ShopInfo a future reset time.
        write("config/velvevo/quests/shop.json", """
                {"reset_hours":24,"offers":[
                 {"id":"pick","title":"Pick","price":10,"limit_mode":2,"limit":2,
                  "rewards":[{"id":"r","type":"item","item":{"id":"minecraft:diamond_pickaxe"}}]},
                 {"id":"apple","price":10,"rewards":[{"id":"r","type":"item","item":{"id":"minecraft:apple"}}]}]}""");
        write("config/velvevo/quests/treasures.json", """
                [{"id":"box","name":"Gem Box","entries":[{"item":{"id":"minecraft:diamond","count":2}}]}]""");
        // The grass task sets a 1-second scan. The stone task sets none, and the scan test expects
        // it to report only after 2 seconds.
        write("config/velvevo/quests/chapters/scan.json", """
                {"id":"scan","quests":[{"id":"q_scan","tasks":[
                 {"id":"g","type":"scan","kind":"block","target":"minecraft:grass_block","seconds":1},
                 {"id":"s","type":"scan","kind":"block","target":"minecraft:stone"}]}]}""");
        // The config files are written before this call, so they exist when the world starts.
        start();
    }

    private static PlayerProgress progress() {
        return QuestEngine.progress(host.player);
    }

    private static int count(Item item) {
        return host.player.getInventory().countItem(item);
    }

    /** A payload as the shop screen sends it; returns what the next tick printed. */
    private static String send(CustomPacketPayload payload) {
        // The handler's output appears only during the tick that follows, so the tick's printout
        // is returned as the result.
        PacketDistributor.sendToServer(payload);
        return exec("tick");
    }

    @Test
    void shopBuyDeductsTokensGivesRewardsAndKeepsLimits() {
        // 25 tokens pay for two picks at 10 each and leave 5, which is too few for an apple. The
        // click at 45 242 opens the shop, as the next assert checks.
        exec("/velvevo tokens set Dev 25", "tick", "key open_quests", "mouse 45 242");
        assertInstanceOf(ShopScreen.class, host.client.mc.screen);
        assertTrue(ClientQuestData.shopNextReset > System.currentTimeMillis(), "ShopInfo carries the next reset");
        String out = exec("mouse 60 154", "tick", "mouse 60 154", "tick");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // match count. For example, "x Bought: Pick y Bought: Pick" gives 3 pieces, which means 2
        // purchases.
        assertEquals(2, out.split("Bought: Pick", -1).length - 1, out);
        assertEquals(5, progress().tokens);
        assertEquals(2, count(Items.DIAMOND_PICKAXE));
        // The total limit of 2 is reached: refused, even though it would be affordable with more tokens.
        assertTrue(send(new Payloads.ShopBuy("pick")).contains("Sold out"));
        // Too few tokens for the unlimited offer: refused, nothing taken.
        assertTrue(send(new Payloads.ShopBuy("apple")).contains("Not enough Velvevo Token."));
        // The refused apple purchase takes no tokens, so the balance stays at 25 − 2×10 = 5.
        assertEquals(5, progress().tokens);
        assertEquals(0, count(Items.APPLE));
        // Closes the screens so the next test starts with none open.
        exec("esc", "esc");
    }

    @Test
    void crateGivenByCommandOpensOnUse() {
        assertTrue(exec("/velvevo crate give Dev box 2").contains("Gave 2 crates of Gem Box to 1 players."));
        int slot = -1;
        for (int i = 0; i < 9; i++) if (host.player.getInventory().getItem(i).is(ModItems.TREASURE_CRATE.get())) slot = i;
        // Counted before use, because earlier tests may already have left diamonds in the
        // inventory.
        int diamonds = count(Items.DIAMOND);
        exec("hotbar " + slot, "use");
        assertInstanceOf(CrateScreen.class, host.client.mc.screen);
        assertEquals("Gem Box", host.client.mc.screen.getTitle().getString());
        // The two diamonds arrive as soon as the crate is used, before the reel is shown, and one
        // of the two crates is consumed.
        assertEquals(diamonds + 2, count(Items.DIAMOND));
        assertEquals(1, count(ModItems.TREASURE_CRATE.get()));
        // Open, skip: the reel lands on the prize.
        assertTrue(exec("press space", "press space", "screen").contains("2× Diamond"));
        // A third space closes the crate screen.
        exec("press space");
    }

    @Test
    void crateWithoutTreasureIsNotConsumed() {
        int crates = count(ModItems.TREASURE_CRATE.get());
        // A plain crate with no treasure reports itself empty on use and is kept, so the count
        // rises by exactly the one given.
        assertTrue(exec("give velvevo:treasure_crate", "use").contains("This crate is empty."));
        assertEquals(crates + 1, count(ModItems.TREASURE_CRATE.get()));
    }

    @Test
    void timedStageFollowsWorldDayAndPlayDays() {
        // What the timed-stage screen's Apply sends, then the editor's Save.
        exec("/velvevo editmode on");
        send(new Payloads.EditTimedStage(new TimedStage("t1", "dawn", new TimeCondition(TimeCondition.WORLD_DAY, 2),
                new TimeCondition(TimeCondition.PLAY_DAY, 3))));
        exec("/velvevo save", "/velvevo editmode off");
        assertTrue(read("config/velvevo/quests/time.json").contains("\"dawn\""));
        assertFalse(progress().stages.contains("dawn"));
        long now = host.server.overworld().getDayTime();
        // Ticks to 20 past the next multiple of 24000. For example, with day time 1000, this ticks
        // 23020 to reach 24020, just after the day starts.
        assertTrue(exec("tick " + (24000 - now + 20)).contains("Stage unlocked: dawn"));
        assertTrue(progress().stages.contains("dawn"));
        // Play day 3 ends it.
        assertTrue(exec("tick 24000").contains("Stage expired: dawn"));
        assertFalse(progress().stages.contains("dawn"));
    }

    @Test
    void spyglassScanCountsNaturalTargetsOnly() {
        // The stone at 205 -60 0 is placed by the player and is the block being looked at. The
        // spyglass is then used to start scanning.
        exec("tp 200.5 -60 0.5", "place 205 -60 0 stone", "look 205.5 -59.5 0.5", "give spyglass", "use");
        // Each target is reported after the scan time of its task: 2 s for stone, 1 s for grass.
        assertFalse(exec("tick 25", "screen").contains("Stone was placed"));
        assertTrue(exec("tick 20", "screen").contains("Stone was placed by a player and does not count"));
        // 25 ticks exceeds the 1-second (20-tick) grass scan, so the grass here is reported.
        assertTrue(exec("look 200.5 -61 3.5", "tick 25", "screen").contains("Scanned: Grass Block"));
        assertEquals(1, progress().taskProgress("q_scan", "g"));
        // The placed stone added nothing to its task; only the grass counted.
        assertEquals(0, progress().taskProgress("q_scan", "s"));
        // Aimed away and back, the same target is reported again.
        assertTrue(exec("look 200.5 100 0.5", "tick", "look 200.5 -61 3.5", "tick 25", "screen").contains("Nothing to scan: Grass Block"));
    }
}
