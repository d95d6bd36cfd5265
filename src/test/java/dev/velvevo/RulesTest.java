/*
 * Checks the admin rules the mod lays over vanilla content. Each rule is set through a /velvevo
 * command or an admin payload, then observed both in the game and in the ClientRecipeStatus mirror
 * the client receives. The game side covers crafting, placing, teleporting, drops, spawns,
 * enchanting offers and trades. Most tests also save and read back the matching config file to
 * confirm the rule is kept. Setup starts the world and turns edit mode on; the tests share that
 * world and its rules, so they use separate ids and coordinates.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.network.Payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/** The recipe manager, recipe/block/dimension/loot/mob/item rules and trades. */
class RulesTest extends HostTest {

    @BeforeAll
    static void boot() {
        start();
        // Edit mode stays on for every test, since the recipe manager refuses to open without it.
        exec("/velvevo editmode on");
    }

    private static ResourceLocation id(String s) {
        return ResourceLocation.parse(s);
    }

    /** Sends a payload as the client's screens do and lets it travel both ways. */
    private static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload p) {
        PacketDistributor.sendToServer(p);
        host.pump();
    }

    private static java.util.List<ItemEntity> drops(BlockPos pos) {
        // Item entities within one block of the position, where a broken block's drops land.
        return host.player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), e -> true);
    }

    @Test
    void recipeManagerNeedsEditModeAndOpens() {
        // With edit mode off, /velvevo recipes answers with a message; once edit mode is back on,
        // it opens RecipeManagerScreen.
        assertTrue(exec("/velvevo editmode off", "/velvevo recipes").contains("Turn on edit mode first."));
        exec("/velvevo editmode on", "/velvevo recipes");
        assertInstanceOf(dev.velvevo.client.screen.RecipeManagerScreen.class, host.client.mc.screen);
        exec("mouse 181 13"); // the dimensions tab
        assertTrue(exec("screen").contains("The Nether"));
        exec("esc");
    }

    @Test
    void disabledRecipeCannotBeCraftedLockedNeedsItsStage() {
        // Disabling the planks recipe removes it, so crafting reports no recipe. Locking the
        // crafting table behind stage carpentry keeps the recipe but yields no result until Dev
        // gains that stage.
        String out = exec("/velvevo recipe disable minecraft:oak_planks",
                "/velvevo recipe lock minecraft:crafting_table stage:carpentry", "give oak_log", "craft minecraft:oak_planks");
        assertTrue(out.contains("[craft] no recipe minecraft:oak_planks"), out);
        assertTrue(ClientRecipeStatus.status.disabled().contains(id("minecraft:oak_planks")));
        assertTrue(exec("give oak_planks 8", "craft minecraft:crafting_table").contains("[craft] no result"));
        assertTrue(exec("/velvevo stage add Dev carpentry", "craft minecraft:crafting_table").contains("[craft] 1 minecraft:crafting_table"));
        // The save writes the lock into recipes.json as the recipe id mapped to stage:carpentry.
        exec("/velvevo save");
        assertTrue(read("config/velvevo/recipes.json").contains("\"minecraft:crafting_table\": \"stage:carpentry\""));
    }

    @Test
    void gridEditorSavesTheEditedRecipeAndCloses() {
        exec("/velvevo recipe edit minecraft:stick", "scroll 165 58 1"); // output count 4 -> 5
        // The button at 35,17 saves the edited recipe and closes the editor; the stick recipe then
        // crafts 5.
        assertTrue(exec("mouse 35 17").contains("Recipe minecraft:stick saved."));
        assertNull(host.client.mc.screen);
        assertTrue(exec("give oak_planks 2", "craft minecraft:stick").contains("[craft] 5 minecraft:stick"));
    }

    @Test
    void jsonEditorSavesACopyUnderANewId() {
        exec("/velvevo recipes", "mouse 45 13", "mouse 100 105", "mouse 90 68", "mouse 270 75"); // Furnace › smelting › JSON
        assertInstanceOf(dev.velvevo.client.screen.RecipeJsonScreen.class, host.client.mc.screen);
        // click 0 focuses the id field, and ctrl+a with typing replaces the id, so the save stores
        // the recipe under velvevo:iron_copy.
        exec("screen", "click 0", "press ctrl+a", "type velvevo:iron_copy");
        assertTrue(exec("mouse 395 245", "screen").contains("Saved: velvevo:iron_copy"));
        // The copy smelts raw iron into an iron ingot, which shows it was registered.
        assertTrue(exec("give raw_iron", "craft velvevo:iron_copy").contains("[craft] 1 minecraft:iron_ingot (smelted)"));
        exec("esc", "esc");
    }

    @Test
    void disabledBlockCannotBePlacedOrUsed() {
        // The furnace is placed before the rule so use can be tested on an existing block. A
        // second furnace placed after the rule leaves air.
        exec("place 2 -60 0 minecraft:furnace", "/velvevo block disable minecraft:furnace");
        assertTrue(exec("useblock 2 -60 0").contains("This block is disabled."));
        exec("place 2 -60 2 minecraft:furnace");
        assertTrue(host.player.level().getBlockState(new BlockPos(2, -60, 2)).isAir());
        assertTrue(ClientRecipeStatus.blocks.disabled().contains(id("minecraft:furnace")));
        exec("/velvevo save");
        assertTrue(read("config/velvevo/blocks.json").contains("minecraft:furnace"));
    }

    @Test
    void disabledDimensionStopsTravelAndSendsPlayersOut() {
        // While the nether is disabled, the teleport leaves Dev in the overworld. Disabling it
        // while Dev is already there sends him back to the overworld within 20 ticks.
        assertTrue(exec("/velvevo dimension disable minecraft:the_nether", "tp 0 70 0 minecraft:the_nether")
                .contains("[tp] Dev stays at minecraft:overworld"));
        assertTrue(ClientRecipeStatus.dimensions.disabled().contains(id("minecraft:the_nether")));
        exec("/velvevo dimension enable minecraft:the_nether", "tp 0 70 0 minecraft:the_nether",
                "/velvevo dimension disable minecraft:the_nether", "tick 20");
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, host.player.level().dimension());
    }

    @Test
    void disabledLootTableDropsNothingAndAnOverrideGoesIntoTheDatapack() {
        // LootAdmin DISABLE with an empty body turns off the dirt block table, so breaking dirt
        // leaves no item entity nearby.
        send(new Payloads.LootAdmin(Payloads.LootAdmin.DISABLE, "minecraft:blocks/dirt", ""));
        assertTrue(ClientRecipeStatus.loot.disabled().contains(id("minecraft:blocks/dirt")));
        exec("place 6 -60 0 minecraft:dirt", "break 6 -60 0");
        assertTrue(drops(new BlockPos(6, -60, 0)).isEmpty());
        // SAVE_JSON stores a replacement oak log table that drops a diamond. After the save it is
        // written under the config datapack at the vanilla loot_table path and applies to the next
        // oak log broken.
        send(new Payloads.LootAdmin(Payloads.LootAdmin.SAVE_JSON, "minecraft:blocks/oak_log",
                "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\"}]}]}"));
        exec("/velvevo save", "place 6 -60 4 minecraft:oak_log", "break 6 -60 4");
        assertTrue(read("config/velvevo/datapack/data/minecraft/loot_table/blocks/oak_log.json").contains("minecraft:diamond"));
        assertTrue(read("config/velvevo/loot_tables.json").contains("minecraft:blocks/dirt"));
        assertEquals(Items.DIAMOND, drops(new BlockPos(6, -60, 4)).getFirst().getItem().getItem());
    }

    @Test
    void lootEditorSavesAnUneditedCountRangeAsItWas() {
        // A stone table with a uniform count of 0 to 2 is stored, requested back into the client
        // mirror, and opened in LootTableEditorScreen.
        send(new Payloads.LootAdmin(Payloads.LootAdmin.SAVE_JSON, "minecraft:blocks/stone", "{\"type\":\"minecraft:block\","
                + "\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\",\"functions\":"
                + "[{\"function\":\"minecraft:set_count\",\"count\":{\"type\":\"minecraft:uniform\",\"min\":0,\"max\":2}}]}]}]}"));
        send(new Payloads.LootAdmin(Payloads.LootAdmin.REQUEST, "minecraft:blocks/stone", ""));
        host.client.mc.setScreen(new dev.velvevo.client.screen.LootTableEditorScreen(null, "minecraft:blocks/stone",
                ClientRecipeStatus.lootJson.get(id("minecraft:blocks/stone"))));
        exec("mouse 408 244", "/velvevo save", "esc"); // Save, untouched
        String saved = read("config/velvevo/datapack/data/minecraft/loot_table/blocks/stone.json");
        // The saved file must still hold the range's minimum of 0, so an untouched editor writes
        // the range back as it was given.
        assertTrue(saved.contains("\"min\": 0"), saved);
    }

    @Test
    void mobRuleStopsTheSpawnItemRuleStopsTheUse() {
        // Here action 0 disables an id and 1 lifts the rule, as the status checks and spawns that
        // follow show.
        send(new Payloads.RuleAdmin("mobs", 0, "minecraft:villager", ""));
        assertTrue(ClientRecipeStatus.rule("mobs").disabled().contains(id("minecraft:villager")));
        // With villagers disabled, the egg used on the floor below the player spawns nothing.
        exec("give villager_spawn_egg 2", "useblock 10 -61 0");
        send(new Payloads.RuleAdmin("mobs", 1, "minecraft:villager", ""));
        send(new Payloads.RuleAdmin("items", 0, "minecraft:villager_spawn_egg", ""));
        assertTrue(exec("useblock 10 -61 0").contains("Villager Spawn Egg is disabled."));
        exec("place 12 -60 0 minecraft:oak_log", "break 12 -60 0"); // mined with the egg in hand
        // With the egg disabled as an item, mining with it in hand also fails, so the log stays. A
        // kill attempted with it held leaves the pig alive.
        assertFalse(host.player.level().getBlockState(new BlockPos(12, -60, 0)).isAir());
        assertTrue(exec("kill minecraft:pig").contains("[kill] minecraft:pig survived"));
        assertTrue(host.player.level().getEntitiesOfClass(net.minecraft.world.entity.npc.Villager.class,
                new AABB(new BlockPos(10, -60, 0)).inflate(2), e -> e.getType() == EntityType.VILLAGER).isEmpty());
        // Lifting the item rule lets the same egg spawn exactly one villager.
        send(new Payloads.RuleAdmin("items", 1, "minecraft:villager_spawn_egg", ""));
        exec("useblock 10 -61 0");
        assertEquals(1, host.player.level().getEntitiesOfClass(net.minecraft.world.entity.npc.Villager.class,
                new AABB(new BlockPos(10, -60, 0)).inflate(2), e -> true).size());
    }

    /** The enchanting table at 14 -60 0, opened with this item shift-clicked into it from the inventory: its screen. */
    private static String offers(Item item) {
        // Finds the first inventory slot holding the item; the item must be present, or the search
        // runs past the inventory's end.
        int i = 0;
        while (!host.player.getInventory().items.get(i).is(item)) i++;
        // Slots 0 to 8 are the hotbar, drawn at y 202. Higher slots sit in rows from y 126, 18 per
        // row, and x steps 18 per column from 168. So slot 12 is clicked at 222,144, with shift to
        // move it into the table.
        return exec("useblock 14 -60 0", "mouse " + (168 + 18 * (i % 9)) + " " + (i < 9 ? 202 : 126 + 18 * (i / 9)) + " 0 shift",
                "screen", "esc");
    }

    @Test
    void enchantingTableOffersNoDisabledEnchantmentAndALockedOneWithItsStage() {
        // Sharpness is disabled outright, and silk touch is locked behind stage enchanter.
        send(new Payloads.RuleAdmin("enchantments", Payloads.RuleAdmin.DISABLE, "minecraft:sharpness", ""));
        send(new Payloads.RuleAdmin("enchantments", Payloads.RuleAdmin.LOCK, "minecraft:silk_touch", "stage:enchanter"));
        exec("place 14 -60 0 minecraft:enchanting_table", "give diamond_sword", "give diamond_pickaxe");
        String sword = offers(Items.DIAMOND_SWORD);
        assertTrue(sword.contains("Unbreaking") && !sword.contains("Sharpness"), sword);
        // Without the stage, silk touch is absent from the pickaxe's offers; adding the stage to
        // Dev brings it back.
        assertFalse(offers(Items.DIAMOND_PICKAXE).contains("Silk Touch"));
        exec("/velvevo stage add Dev enchanter");
        assertTrue(offers(Items.DIAMOND_PICKAXE).contains("Silk Touch"));
    }

    @Test
    void tradeOverridesReplaceAProfessionsTrades() {
        // With replace set and a single trade, the override leaves farmers one level-1 listing: an
        // emerald for a diamond.
        send(new Payloads.TradeAdmin("minecraft:farmer", "{\"replace\":true,\"trades\":[{\"buy\":{\"id\":\"minecraft:emerald\","
                + "\"count\":1},\"sell\":{\"id\":\"minecraft:diamond\",\"count\":1}}]}"));
        assertTrue(ClientRecipeStatus.trades.getAsJsonObject("config").has("minecraft:farmer"));
        exec("/velvevo save");
        assertTrue(read("config/velvevo/villager_trades.json").contains("minecraft:diamond"));
        // The override is read straight from VillagerTrades, where farmer level 1 now holds
        // exactly that one listing.
        var level1 = net.minecraft.world.entity.npc.VillagerTrades.TRADES.get(VillagerProfession.FARMER).get(1);
        assertEquals(1, level1.length);
        assertEquals(Items.DIAMOND, level1[0].getOffer(null, null).getResult().getItem());
    }

    @Test
    void recipeRulesSurviveADataReload() {
        // The blasting recipe is disabled before an empty cleric replacement forces a data reload
        // on save. Crafting afterwards must still find no recipe, so the rule outlives the reload.
        exec("/velvevo recipe disable minecraft:iron_ingot_from_blasting_raw_iron");
        send(new Payloads.TradeAdmin("minecraft:cleric", "{\"replace\":true}"));
        exec("/velvevo save"); // a changed trade reloads the data packs
        assertTrue(exec("give raw_iron", "craft minecraft:iron_ingot_from_blasting_raw_iron").contains("[craft] no recipe"));
    }
}
