/*
 * Plays a quest book through the real client screens and console commands. Setup writes three
 * chapters and a manual achievement before the server starts. The ordered tests then open the
 * book, trigger game events, submit items, claim rewards, pin a quest and check the book item's
 * progress display. They share one world and one player progress, so @Order matters: later tests
 * build on the state earlier ones leave. The screen helpers find where a text was drawn in the
 * printed frame and click relative to it, rather than at fixed coordinates.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.registry.ModComponents;
import dev.velvevo.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A small quest book played through from the console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestProgressTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // Main's quests sit at x 0 to 10, so their map labels are drawn apart for at() to find.
        // q_pick's reward_options map reward a to option 1 and b to option 2.
        write("config/velvevo/quests/chapters/main.json", """
                {"id":"main","title":"Main","quests":[
                 {"id":"q_logs","title":"Logs","x":0,"tasks":[{"id":"t","type":"item","item":{"id":"minecraft:oak_log"},"count":2,"consume":true}]},
                 {"id":"q_read","title":"Read","x":2,"tasks":[{"id":"t","type":"checkmark"}]},
                 {"id":"q_pick","title":"Pick","x":4,"tasks":[{"id":"t","type":"checkmark"}],
                  "rewards":[{"id":"a","type":"item","item":{"id":"minecraft:diamond"}},{"id":"b","type":"item","item":{"id":"minecraft:emerald","count":3}}],
                  "reward_options":{"a":1,"b":2}},
                 {"id":"q_gift","title":"Gift","x":6,"tasks":[{"id":"t","type":"checkmark"}],"rewards":[{"id":"g","type":"item","item":{"id":"minecraft:gold_ingot"}}]},
                 {"id":"q_track","title":"Track","x":8,"tasks":[{"id":"t","type":"checkmark"}]},
                 {"id":"q_more","title":"More","x":10,"tasks":[{"id":"t","type":"checkmark"}],"rewards":[{"id":"m","type":"item","item":{"id":"minecraft:bread","count":2}}]}]}""");
        // The bonus chapter carries its own rewards: two apples and a craft_limit on oak planks.
        // The claim test shows it taking 2 off the crafted count, from 5 to 3.
        write("config/velvevo/quests/chapters/bonus.json", """
                {"id":"bonus","title":"Bonus","quests":[{"id":"q_bonus","title":"Bonus","tasks":[{"id":"t","type":"checkmark"}]}],
                 "rewards":[{"id":"c","type":"item","item":{"id":"minecraft:apple","count":2}},
                  {"id":"l","type":"craft_limit","target":"minecraft:oak_planks","give":2}]}""");
        // Each world quest has one task type, and the game-events test triggers each one.
        // q_speed's 30-second speed reward is what later satisfies q_fx's 2-second speed task.
        write("config/velvevo/quests/chapters/world.json", """
                {"id":"world","title":"World","quests":[
                 {"id":"q_kill","tasks":[{"id":"t","type":"kill","entity":"minecraft:zombie","count":2}]},
                 {"id":"q_mine","tasks":[{"id":"t","type":"mine","blocks":["minecraft:stone"]}]},
                 {"id":"q_place","tasks":[{"id":"t","type":"place","blocks":["minecraft:dirt"]}]},
                 {"id":"q_craft","tasks":[{"id":"t","type":"craft","item":{"id":"minecraft:oak_planks"},"count":4}]},
                 {"id":"q_hold","tasks":[{"id":"t","type":"item","item":{"id":"minecraft:stick"},"count":3}]},
                 {"id":"q_adv","tasks":[{"id":"t","type":"advancement","advancement":"velvevo:achievements/hello"}]},
                 {"id":"q_dim","tasks":[{"id":"t","type":"dimension","dimension":"minecraft:the_nether"}]},
                 {"id":"q_speed","tasks":[{"id":"t","type":"checkmark"}],"rewards":[{"id":"s","type":"effect","effect":"minecraft:speed","seconds":30}]},
                 {"id":"q_fx","tasks":[{"id":"t","type":"effect","effect":"minecraft:speed","seconds":2}]},
                 {"id":"q_walk","tasks":[{"id":"t","type":"travel","mode":"walk","distance":6}]},
                 {"id":"q_use","tasks":[{"id":"t","type":"use_item","item":{"id":"minecraft:dirt"}}]}]}""");
        write("config/velvevo/quests/index.json", "{\"chapters\":[\"main\",\"world\",\"bonus\"]}");
        // The hello achievement has a manual trigger, so q_adv can be met with the /advancement
        // grant command.
        write("config/velvevo/content/content.json", "{\"achievements\":[{\"id\":\"hello\",\"trigger\":\"manual\"}]}");
        start();
    }

    private static PlayerProgress progress() {
        return QuestEngine.progress(host.player);
    }

    private static int count(Item item) {
        return host.player.getInventory().countItem(item);
    }

    /** What the book's screens send, as the client sends it. */
    private static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        host.pump();
    }

    /** Where the last frame drew this text (the first time), as {@code screen} prints it. */
    private static int[] at(String screen, String text) {
        // Each drawn text prints as two spaces, x,y, a space and the text. The pattern anchors on
        // that whole line and quotes the text, so characters such as parentheses or the ellipsis
        // match literally. Only the first match is used.
        Matcher m = Pattern.compile("(?m)^  (\\d+),(\\d+) " + Pattern.quote(text) + "$").matcher(screen);
        assertTrue(m.find(), text + " not drawn:\n" + screen);
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** Clicks the map node whose title label the screen drew, then returns the screen with its detail column. */
    private static String openQuest(String title) {
        int[] p = at(exec("screen"), title);
        // The click goes 6 right of and 16 above the label's drawn position, where the node sits;
        // a label drawn at 100,80 is clicked at 106,64.
        return exec("mouse " + (p[0] + 6) + " " + (p[1] - 16), "screen");
    }

    private static String clickText(String screen, String text) {
        int[] p = at(screen, text);
        // The click lands 8 right and 3 down from where the text starts, inside the button drawn
        // around it. A tick lets the server answer before the screen is printed again.
        return exec("mouse " + (p[0] + 8) + " " + (p[1] + 3), "tick", "screen");
    }

    @Test
    @Order(1)
    void bookOpensByKeyAndByItem() {
        // Both the open_quests key and using the quest_book item must bring up QuestBookScreen.
        // The map shows the Main and World chapter names and the Logs quest label.
        String s = exec("key open_quests", "screen");
        assertTrue(s.contains("[screen] QuestBookScreen"), s);
        assertTrue(s.contains(" Logs") && s.contains(" Main") && s.contains(" World"), s);
        exec("esc", "give velvevo:quest_book", "use");
        assertTrue(exec("screen").contains("[screen] QuestBookScreen"));
        exec("esc");
    }

    @Test
    @Order(2)
    void gameEventsAdvanceTasks() {
        // The first zombie counts 1 of the 2 that q_kill needs.
        exec("kill zombie");
        assertEquals(1, progress().taskProgress("q_kill", "t"));
        // One chain meets the world tasks: a second kill, mining placed stone, placing dirt,
        // crafting planks from a log, and holding 3 sticks. It also grants the manual advancement,
        // visits the nether, and walks from x 0 to 8, which is more than q_walk's 6. The ticks let
        // the periodic checks notice the dimension and the walk.
        exec("kill zombie", "place 3 -60 3 stone", "break 3 -60 3", "place 4 -60 4 dirt",
                "give oak_log", "craft oak_planks", "give stick 3",
                "/advancement grant Dev only velvevo:achievements/hello",
                "tp 0 70 0 minecraft:the_nether", "tick 20", "tp 0 -60 0 minecraft:overworld", "walk 8 -60 0", "tick 20");
        for (String q : List.of("q_kill", "q_mine", "q_place", "q_craft", "q_hold", "q_adv", "q_dim", "q_walk", "q_use"))
            assertTrue(progress().isCompleted(q), q);
        // The effect sweep: speed from a claimed reward, counted once a second.
        send(new Payloads.SubmitTask("q_speed", "t"));
        // Claiming q_speed applies 30 seconds of speed. The 40 ticks that follow are two seconds,
        // which matches q_fx's 2-second demand under the once-a-second sweep.
        send(new Payloads.ClaimRewards("q_speed"));
        exec("tick 40");
        assertTrue(progress().isCompleted("q_fx"));
        assertTrue(exec("screen").contains("Quest complete!"));
    }

    @Test
    @Order(3)
    void submitTakesItemsAndChecksOff() {
        // Three logs go in and q_logs consumes 2, leaving 1, while its detail column shows 2/2.
        exec("give oak_log 3", "key open_quests");
        String s = clickText(openQuest("Logs"), "Submit");
        assertEquals(1, count(Items.OAK_LOG));
        assertTrue(progress().isCompleted("q_logs"));
        assertTrue(s.contains("2/2"), s);
        clickText(openQuest("Read"), "Check…");   // the button; "Check off" is the task
        assertTrue(progress().isCompleted("q_read"));
        exec("esc", "esc");
    }

    @Test
    @Order(4)
    void claimSingleChoiceChapterAndAll() {
        // Submitting each checkmark task completes these quests without going through the screens.
        for (String q : List.of("q_pick", "q_gift", "q_more", "q_bonus")) send(new Payloads.SubmitTask(q, "t"));
        exec("tick", "key open_quests");
        String s = openQuest("Pick");
        // q_pick has two reward options, so its detail column asks for a choice before a claim.
        assertTrue(s.contains("Choose a reward first."), s);
        s = clickText(s, "Option 2");
        // Option 2 is reward b: three emeralds, and none of option 1's diamond.
        clickText(s, "Claim option 2");
        assertEquals(3, count(Items.EMERALD));
        assertEquals(0, count(Items.DIAMOND));
        clickText(openQuest("Gift"), "Claim rewards");
        assertEquals(1, count(Items.GOLD_INGOT));
        // Setting 5 crafted planks directly lets the bonus craft_limit, give 2, be seen lowering
        // the count to 3.
        progress().crafted.put("i:minecraft:oak_planks", 5);
        // The chapter: prefix claims the chapter's own rewards rather than a quest's.
        send(new Payloads.ClaimRewards("chapter:bonus"));
        assertEquals(2, count(Items.APPLE));
        assertEquals(3, progress().crafted.get("i:minecraft:oak_planks"));
        s = exec("tick", "screen");
        // Once the other claims are done the header button reads Claim all (1). It is clicked 10
        // right of its label at y 19 and claims just q_more, giving its two bread.
        assertTrue(exec("mouse " + (at(s, "Claim all (1)")[0] + 10) + " 19").contains("Claimed 1 quests."));
        assertEquals(2, count(Items.BREAD));
        assertTrue(progress().isClaimed("q_more"));
        exec("esc", "esc");
    }

    @Test
    @Order(5)
    void pinnedQuestShowsInTheTracker() {
        exec("key open_quests");
        openQuest("Track");
        exec("mouse 440 49", "esc", "esc");   // the pin, left of the detail column's close cross
        // Pinning writes the quest id into velvevo_tracked.json in the config folder, and the
        // tracker on the main screen then draws Track. toggle_tracker hides it and shows it again.
        assertTrue(read("config/velvevo_tracked.json").contains("q_track"));
        assertTrue(exec("screen").contains(" Track"));
        assertTrue(exec("key toggle_tracker").contains("Quest tracker hidden"));
        assertFalse(exec("screen").contains(" Track"));
        exec("key toggle_tracker");
        assertTrue(exec("screen").contains(" Track"));
    }

    @Test
    @Order(6)
    void booksShowTheCompletedShare() {
        ServerPlayer alex = host.login("Alex");
        // Alex completes only q_logs, 1 of the 18 quests across the three chapters; 100 × 1 / 18
        // is about 5.6 and is stored as 5.
        exec("/velvevo quest complete Alex q_logs", "tick 20");
        ItemStack book = alex.getInventory().getItem(0);
        assertTrue(book.is(ModItems.QUEST_BOOK.get()));
        assertEquals(5, book.get(ModComponents.BOOK_PROGRESS.get()));   // 1 of 18 quests, floored

        // Once every quest is done for Dev, his book stores 100. It glints, its velvevo:progress
        // model property reads 1.0, and its second tooltip line shows tier 10.
        exec("/velvevo quest completeall Dev", "tick 20");
        ItemStack mine = host.player.getInventory().getItem(0);   // the book from the login
        assertEquals(100, mine.get(ModComponents.BOOK_PROGRESS.get()));
        assertTrue(mine.getItem().isFoil(mine));
        assertEquals(1f, ItemProperties.getProperty(mine.getItem(), ResourceLocation.parse("velvevo:progress"))
                .call(mine, null, null, 0));
        List<Component> tip = new ArrayList<>();
        mine.getItem().appendHoverText(mine, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        assertEquals("Progress: 100 (Tier 10)", tip.get(1).getString());
    }
}
