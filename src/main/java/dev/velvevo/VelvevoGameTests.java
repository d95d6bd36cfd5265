/*
 * Runs NeoForge game tests that push the mod's features through the same entry points the game
 * uses, inside a live test level, and check the results with GameTestHelper. The features covered
 * are recipes, loot, world and item rules, quests, NPCs, events, territories, ports, custom
 * content and config files. A typical test builds temporary definitions, puts them into shared
 * static state and triggers engine calls, often for a fake player with a random UUID. That state
 * includes the quest book or draft, the rule sets, ServerSettings and the override maps. Because
 * that state lives as long as the server, a test that overwrites an existing value usually saves
 * it first and writes it back in finally, so later tests see the original setup. Tests that need
 * time to pass schedule the last checks with runAtTickTime or runAfterDelay, and call succeed
 * inside that callback.
 */
package dev.velvevo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import dev.velvevo.admin.AdminPanel;
import dev.velvevo.client.LootPreview;
import dev.velvevo.client.LootTableModel;
import dev.velvevo.client.config.ConfigDoc;
import dev.velvevo.client.config.ConfigNode;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.mekanism.MekanismGameTest;
import dev.velvevo.config.ConfigFiles;
import dev.velvevo.content.Achievements;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.ContentEffects;
import dev.velvevo.content.CustomContent;
import dev.velvevo.event.EventData;
import dev.velvevo.event.EventEngine;
import dev.velvevo.network.Payloads;
import dev.velvevo.npc.NpcEngine;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.npc.NpcJobs;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.CrateOpening;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.ScanEngine;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.ShopEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.EnergyReward;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.reward.StressReward;
import dev.velvevo.quest.reward.TerritoryReward;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.reward.XpReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.PlaceTask;
import dev.velvevo.quest.task.PokemonTask;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.TravelTask;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.recipe.BlockRules;
import dev.velvevo.recipe.DimensionRules;
import dev.velvevo.recipe.IdRuleSet;
import dev.velvevo.recipe.LootRules;
import dev.velvevo.recipe.RecipeEditing;
import dev.velvevo.recipe.RecipeForm;
import dev.velvevo.recipe.RecipeOverrides;
import dev.velvevo.recipe.RecipePlaceholders;
import dev.velvevo.recipe.VillagerTrades;
import dev.velvevo.recipe.WorldRules;
import dev.velvevo.registry.ModItems;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;
import dev.velvevo.territory.TerritoryConfig;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.jetbrains.annotations.Nullable;

// Game tests on real server worlds.
/**
 * Echte In-World-Tests der Bearbeitungsfunktionen (Rezepte, Aufgaben, Gegenstände).
 * <p>
 * Registers these game tests under the "velvevo" namespace. Template names are used unprefixed, so
 * "empty" names the structure directly.
 * With prefixing off, the template "empty" is looked up without the class name in front.
 * <p>
 * Every test puts temporary chapters into a live quest book and takes them out again in a finally
 * block. Each add or remove is followed by reindex so lookups by quest id stay in step with the
 * chapter list.
 */
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {
    /**
     * Every member is a static test method, so the class is never instantiated.
     */
    private VelvevoGameTests() {}

    /** Entfernen und Hinzufügen von Rezepten greift für den Server. */
    @GameTest(template = "empty")
    public static void recipeOverridesApplied(GameTestHelper helper) {
        // Disables the vanilla oak_planks recipe and adds a shapeless dirt-to-diamond recipe
        // through the override collections. After applying both, it checks that the live recipe
        // manager reflects the change, and then that removing them brings oak_planks back.
        MinecraftServer server = helper.getLevel().getServer();
        ResourceLocation planks = ResourceLocation.withDefaultNamespace("oak_planks");
        ResourceLocation customId = ResourceLocation.fromNamespaceAndPath("velvevo", "gametest/dirt_to_diamond");
        // The override maps and sets are static and do nothing on their own; they only reach the
        // game once applyNow rebuilds the server's recipes, so the edits must come first.
        RecipeOverrides.disabled.add(planks);
        RecipeOverrides.custom.put(customId, JsonParser.parseString(
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dirt\"}],"
                        + "\"result\":{\"id\":\"minecraft:diamond\",\"count\":1}}"));
        try {
            // Inside try so that a failed assertion still reaches the finally block, which removes
            // both entries and reapplies.
            RecipeOverrides.applyNow(server);
            RecipeManager rm = server.getRecipeManager();
            // An empty byKey shows that the disabled id is gone from the live recipe manager, not
            // just hidden in a screen.
            helper.assertTrue(rm.byKey(planks).isEmpty(), "oak_planks sollte deaktiviert sein");
            RecipeHolder<?> custom = rm.byKey(customId).orElse(null);
            helper.assertTrue(custom != null, "Eigenes Rezept fehlt");
            // getResultItem takes registry access in this version; only the item is compared, not
            // the count of 1.
            helper.assertTrue(custom.value().getResultItem(helper.getLevel().registryAccess()).is(Items.DIAMOND),
                    "Eigenes Rezept liefert falsches Ergebnis");
        } finally {
            RecipeOverrides.disabled.remove(planks);
            RecipeOverrides.custom.remove(customId);
            // A second applyNow is needed after removing the entries; the collections alone do not
            // change the loaded recipes back.
            RecipeOverrides.applyNow(server);
        }
        // Checked after the finally block, so this proves that applyNow also restores recipes that
        // are no longer disabled.
        helper.assertTrue(server.getRecipeManager().byKey(planks).isPresent(), "oak_planks sollte wieder da sein");
        helper.succeed();
    }

    /** Gesperrte Rezepte liefern kein Ergebnis, bis die Stage erreicht ist. */
    @GameTest(template = "empty")
    public static void lockedRecipeBlocksCrafting(GameTestHelper helper) {
        // Adds a dragon-egg-to-nether-star recipe locked behind stage velvevo_gametest, then
        // drives a real CraftingMenu for a fake player. The result slot must stay empty until the
        // stage is granted, and fill once it is.
        MinecraftServer server = helper.getLevel().getServer();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velvevo", "gametest/locked");
        RecipeOverrides.custom.put(id, JsonParser.parseString(
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dragon_egg\"}],"
                        + "\"result\":{\"id\":\"minecraft:nether_star\",\"count\":1}}"));
        // Lock values are strings made of "stage:" plus the stage name; the dimension, loot and
        // item tests below use the same form.
        RecipeOverrides.locked.put(id, "stage:velvevo_gametest");
        RecipeOverrides.applyNow(server);
        try {
            ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-test"));
            // Window id 1, the fake player's inventory and a level access at the test origin;
            // CraftingMenu recomputes its result whenever a grid slot changes.
            CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                    net.minecraft.world.inventory.ContainerLevelAccess.create(
                            helper.getLevel(), helper.absolutePos(net.minecraft.core.BlockPos.ZERO)));
            // In CraftingMenu, slot 0 is the result and slot 1 the first grid cell, so this puts
            // one egg into the top-left cell.
            menu.getSlot(1).set(new ItemStack(Items.DRAGON_EGG));
            helper.assertTrue(menu.getSlot(0).getItem().isEmpty(), "Gesperrtes Rezept darf kein Ergebnis liefern");

            QuestEngine.setStage(player, "velvevo_gametest", true);
            // The grid cell is set again because the result is only recomputed on a slot change;
            // granting the stage by itself does not refresh the menu.
            menu.getSlot(1).set(new ItemStack(Items.DRAGON_EGG));
            helper.assertTrue(menu.getSlot(0).getItem().is(Items.NETHER_STAR),
                    "Nach Stage sollte das Rezept craftbar sein");
            // Takes the stage away again so the fake player's progress carries nothing into other
            // tests.
            QuestEngine.setStage(player, "velvevo_gametest", false);
        } finally {
            // Lock and recipe are removed and applied in finally, so a failed assertion above
            // still leaves the server's recipes unchanged.
            RecipeOverrides.locked.remove(id);
            RecipeOverrides.custom.remove(id);
            RecipeOverrides.applyNow(server);
        }
        helper.succeed();
    }

    /** Tag-Zutaten im Editor-Gerüst und Item-Tag-Aufgaben. */
    @GameTest(template = "empty")
    public static void tagIngredientsAndTasks(GameTestHelper helper) {
        // Builds a recipe from a 10-slot editor container plus a matching array of tag ids, then
        // loads it back and checks that the tag is found again. After that it checks tag matching
        // on ItemTask.
        SimpleContainer grid = new SimpleContainer(10);
        // Slot 0 is the first ingredient cell and slot 9 the output, as these tests use
        // RecipeEditing; tags[0] belongs to slot 0.
        grid.setItem(0, new ItemStack(Items.OAK_PLANKS));
        grid.setItem(9, new ItemStack(Items.STICK, 4));
        // An empty string means "no tag" for that slot, so only the first ingredient is a tag.
        String[] tags = {"minecraft:planks", "", "", "", "", "", "", "", "", ""};
        try {
            // Mode 1 yields a crafting recipe; every build call in this file passes 0f and 0 as
            // the last two arguments.
            net.minecraft.world.item.crafting.Recipe<?> recipe = RecipeEditing.build(1, grid, tags, 0f, 0);
            net.minecraft.world.item.crafting.Ingredient ing = recipe.getIngredients().getFirst();
            // Birch planks were never put in the grid, so accepting them shows the ingredient came
            // from the minecraft:planks tag rather than from the oak planks stack.
            helper.assertTrue(ing.test(new ItemStack(Items.BIRCH_PLANKS)), "Tag-Zutat sollte Birkenbretter akzeptieren");
            String[] loaded = new String[10];
            // load fills a fresh container and writes tag ids into the given array in place;
            // loaded[0] must then hold the tag, not null or an item id.
            RecipeEditing.load(recipe, new SimpleContainer(10), loaded, helper.getLevel().registryAccess());
            helper.assertTrue("minecraft:planks".equals(loaded[0]), "Tag sollte beim Laden erkannt werden, war: " + loaded[0]);
        } catch (RecipeEditing.InvalidRecipeException e) {
            // An InvalidRecipeException from build or load fails the test with its own message.
            helper.fail(e.getMessage());
        }

        // The last argument is a tag id, which the asserts below expect to widen the match from
        // the oak log stack to any log.
        ItemTask task = new ItemTask("t", new ItemStack(Items.OAK_LOG), 1, false, "minecraft:logs");
        // Spruce log matches only through minecraft:logs, and stone must not match at all.
        helper.assertTrue(task.matches(new ItemStack(Items.SPRUCE_LOG)), "Tag-Aufgabe sollte Fichtenstamm akzeptieren");
        helper.assertTrue(!task.matches(new ItemStack(Items.STONE)), "Tag-Aufgabe darf Stein nicht akzeptieren");
        helper.succeed();
    }

    /** Steinsäge- und Schmiedetisch-Rezepte anlegen und vorausfüllen. */
    @GameTest(template = "empty")
    public static void stonecutterAndSmithing(GameTestHelper helper) {
        // Builds a stonecutter recipe in mode 6 and a smithing recipe in mode 7 from editor
        // containers, then loads the smithing recipe back. It checks that load recognises the mode
        // and restores its slots.
        RegistryAccess regs = helper.getLevel().registryAccess();
        // No slot uses a tag here, so all ten tag strings are empty.
        String[] tags = {"", "", "", "", "", "", "", "", "", ""};
        try {
            SimpleContainer grid = new SimpleContainer(10);
            // For the stonecutter mode the input sits in slot 4 and the output, here 2 stone
            // bricks, in slot 9.
            grid.setItem(4, new ItemStack(Items.STONE));
            grid.setItem(9, new ItemStack(Items.STONE_BRICKS, 2));
            net.minecraft.world.item.crafting.Recipe<?> sc = RecipeEditing.build(6, grid, tags, 0f, 0);
            // The built object must be the game's StonecutterRecipe class, so the mode picked the
            // right recipe type.
            helper.assertTrue(sc instanceof net.minecraft.world.item.crafting.StonecutterRecipe, "Steinsäge-Rezept erwartet");

            SimpleContainer smith = new SimpleContainer(10);
            // Smithing uses slots 3, 4 and 5 for template, base and addition, with the result in
            // slot 9; the asserts on slots 4 and 5 after loading depend on this layout.
            smith.setItem(3, new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
            smith.setItem(4, new ItemStack(Items.DIAMOND_SWORD));
            smith.setItem(5, new ItemStack(Items.NETHERITE_INGOT));
            smith.setItem(9, new ItemStack(Items.NETHERITE_SWORD));
            net.minecraft.world.item.crafting.Recipe<?> recipe = RecipeEditing.build(7, smith, tags, 0f, 0);
            SimpleContainer loaded = new SimpleContainer(10);
            // load returns the editor mode it recognised; 7 confirms the recipe was read back as
            // smithing.
            int mode = RecipeEditing.load(recipe, loaded, new String[10], regs);
            helper.assertTrue(mode == 7, "Schmiede-Modus beim Laden erwartet");
            helper.assertTrue(loaded.getItem(4).is(Items.DIAMOND_SWORD), "Basis-Item nicht geladen");
            helper.assertTrue(loaded.getItem(5).is(Items.NETHERITE_INGOT), "Zusatz-Item nicht geladen");
        } catch (RecipeEditing.InvalidRecipeException e) {
            helper.fail(e.getMessage());
        }
        helper.succeed();
    }

    /** Zeitbedingungen: Ticks → Spieltage, Uhrzeiten, Zeit-Stages. */
    @GameTest(template = "empty")
    public static void timeConditions(GameTestHelper helper) {
        // Weltzeit und Spielzeit in Ticks
        dev.velvevo.quest.TimeContext ctx =
                new dev.velvevo.quest.TimeContext(114000L, 24100L);
        // At 24000 ticks a day, 114000 world ticks are 4.75 days and 24100 play ticks just over 1
        // day. The expected values 5 and 2 show that both counters give the day in progress,
        // counted from 1.
        helper.assertTrue(ctx.worldDay() == 5 && ctx.playDay() == 2, "Tag-Berechnung falsch");

        // Day 5 counts as reached and day 6 does not, so the threshold is inclusive.
        helper.assertTrue(new dev.velvevo.quest.TimeCondition("world_day", 5).reached(ctx), "Welt-Tag 5 sollte erreicht sein");
        helper.assertTrue(!new dev.velvevo.quest.TimeCondition("world_day", 6).reached(ctx), "Welt-Tag 6 noch nicht");
        // Play day 3 is not reached because the context's play day is 2.
        helper.assertTrue(!new dev.velvevo.quest.TimeCondition("play_day", 3).reached(ctx), "Spieltag 3 noch nicht");

        // Uhrzeit 6:00 = Tageszeit 0
        helper.assertTrue("06:00".equals(dev.velvevo.quest.task.DayTimeTask.clock(0)), "clock(0)");
        // With 06:00 at tick 0 and 1000 ticks per hour, midnight comes 18 hours later, at tick
        // 18000.
        helper.assertTrue(dev.velvevo.quest.task.DayTimeTask.ticks("00:00") == 18000, "ticks(00:00)");
        // A window from 12000 to 0 wraps past the end of the day. The context's time of day is
        // 114000 mod 24000 = 18000, which lies inside; 6000, noon, lies outside.
        dev.velvevo.quest.task.DayTimeTask night = new dev.velvevo.quest.task.DayTimeTask("n", 12000, 0);
        helper.assertTrue(night.matches(ctx.timeOfDay()) && !night.matches(6000), "Nacht-Fenster");

        // A timed stage from world day 3 to world day 10 must be active on day 5.
        dev.velvevo.quest.TimedStage ts = new dev.velvevo.quest.TimedStage("s", "event",
                new dev.velvevo.quest.TimeCondition("world_day", 3), new dev.velvevo.quest.TimeCondition("world_day", 10));
        helper.assertTrue(ts.active(ctx), "Zeit-Stage sollte aktiv sein");
        helper.succeed();
    }

    /** Dimensionssperren: gesperrte Dimension bis zur Stage, deaktivierte nie. */
    @GameTest(template = "empty")
    public static void dimensionLocks(GameTestHelper helper) {
        // Calls the travel-to-dimension handler directly for a fake player in three cases: Nether
        // locked behind a stage, the same lock with the stage granted, and Nether disabled
        // outright.
        net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                helper.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-dim-test"));
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> nether = net.minecraft.world.level.Level.NETHER;
        // remove returns whether the id was present, so this both saves and clears the disabled
        // flag; the old lock is saved next. The finally block restores both.
        boolean wasDisabled = DimensionRules.disabled.remove(nether.location());
        String oldLock = DimensionRules.locked.get(nether.location());
        DimensionRules.locked.put(nether.location(), "stage:velvevo_dim_test");
        try {
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            // Calling the handler directly tests only the rule decision; cancellation of the event
            // is the result.
            DimensionRules.onTravel(event);
            helper.assertTrue(event.isCanceled(), "Gesperrter Nether darf nicht betreten werden");

            // Granting the stage on the same player must let the next travel event through.
            QuestEngine.setStage(player, "velvevo_dim_test", true);
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event2 =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            DimensionRules.onTravel(event2);
            helper.assertTrue(!event2.isCanceled(), "Mit Stage sollte der Nether erlaubt sein");
            QuestEngine.setStage(player, "velvevo_dim_test", false);

            // The lock is removed before disabling, so the third case depends on the disabled set
            // alone.
            DimensionRules.locked.remove(nether.location());
            DimensionRules.disabled.add(nether.location());
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event3 =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            DimensionRules.onTravel(event3);
            helper.assertTrue(event3.isCanceled(), "Deaktivierter Nether darf nie betreten werden");
        } finally {
            // Both entries are cleared first, then the saved values are put back only if they
            // existed, leaving the rules exactly as found.
            DimensionRules.locked.remove(nether.location());
            DimensionRules.disabled.remove(nether.location());
            if (oldLock != null) DimensionRules.locked.put(nether.location(), oldLock);
            if (wasDisabled) DimensionRules.disabled.add(nether.location());
        }
        helper.succeed();
    }

    /** Schatzkiste aufreißen: Gewinn ins Inventar, Kiste verbraucht. */
    @GameTest(template = "empty")
    public static void crateOpening(GameTestHelper helper) {
        // A treasure with a single entry of weight 100 always yields 3 emeralds, so the inventory
        // count can be exact.
        dev.velvevo.quest.Treasure t = new dev.velvevo.quest.Treasure("velvevo_test_crate", "Test Crate", ItemStack.EMPTY,
                List.of(new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.EMERALD, 3), 100.0)));
        // Stored in the draft book; the crate stacks built below refer to this treasure by its id.
        QuestEngine.draft().upsertTreasure(t);
        try {
            net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                    helper.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-crate-test"));
            // Emptied first so the emerald count reflects only this crate's payout.
            player.getInventory().clearContent();

            // A stack of 2 crates; opening one must leave 1 in the stack and put the payout into
            // the inventory.
            ItemStack crate = dev.velvevo.registry.ModItems.crate(t, 2);
            // The TREASURE component on the stack is what ties the crate to its treasure.
            helper.assertTrue(crate.get(dev.velvevo.registry.ModComponents.TREASURE.get()) != null, "Kiste ohne Schatzkisten-Daten");
            // Opening shrinks the passed stack itself, which is why crate.getCount() is checked
            // afterwards.
            CrateOpening.open(player, crate);
            helper.assertTrue(crate.getCount() == 1, "Eine Kiste sollte verbraucht werden");
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 3, "Gewinn (3 Smaragde) fehlt im Inventar");

            // Rechtsklick öffnet die letzte Kiste und verbraucht sie
            player.getInventory().clearContent();
            // Hotbar slot 0 is selected so that setItemInHand and getMainHandItem refer to the
            // same slot.
            player.getInventory().selected = 0;
            player.setItemInHand(InteractionHand.MAIN_HAND, dev.velvevo.registry.ModItems.crate(t, 1));
            // Uses the real right-click path with a single crate; the stack empties on use, and
            // the asserts check that the payout is still delivered.
            player.gameMode.useItem(player, helper.getLevel(), player.getMainHandItem(),
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 3, "Gewinn der letzten Kiste ging verloren");
            // No treasure crate may remain anywhere in the inventory after the last one is used.
            helper.assertTrue(player.getInventory().countItem(dev.velvevo.registry.ModItems.TREASURE_CRATE.get()) == 0,
                    "Letzte Kiste nicht verbraucht");
        } finally {
            // Removes the test treasure from the draft by id whether or not the asserts passed.
            QuestEngine.draft().treasures.removeIf(x -> x.id().equals("velvevo_test_crate"));
        }
        helper.succeed();
    }

    /** Gewichtetes Roulette: reine Wahrscheinlichkeitsverteilung mit festem Seed. */
    @GameTest(template = "empty")
    public static void treasureChances(GameTestHelper helper) {
        // Weights 90 and 10 give diamond a 90 % chance and emerald 10 %.
        dev.velvevo.quest.Treasure t = new dev.velvevo.quest.Treasure("t", "Test", ItemStack.EMPTY, List.of(
                new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.DIAMOND), 90.0),
                new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.EMERALD), 10.0)));
        // A fixed seed of 42 makes the 2000 rolls come out the same on every run.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
        int diamonds = 0;
        for (int i = 0; i < 2000; i++) {
            if (t.roll(random).is(Items.DIAMOND)) diamonds++;
        }
        // 2000 rolls at 90 % expect 1800 diamonds, and the accepted range is 1700 to 1900.
        // Dividing by 20.0 turns the count into a percentage, since 2000 / 100 = 20.
        helper.assertTrue(diamonds > 1700 && diamonds < 1900, "Erwartet ~90% Diamanten, war " + diamonds / 20.0 + "%");
        // percent divides an entry's weight by the total weight: 10 / (90 + 10) × 100 = 10.
        helper.assertTrue(Math.abs(t.percent(t.entries().get(1)) - 10.0) < 0.001, "Prozent-Berechnung falsch");
        helper.succeed();
    }

    /** Deaktivierter Ofen darf nicht brennen. */
    @GameTest(template = "empty", timeoutTicks = 40)
    public static void disabledFurnaceDoesNotRun(GameTestHelper helper) {
        // Places a furnace with raw iron and coal, disables the furnace block id and checks after
        // 10 ticks that it never lit; timeoutTicks 40 leaves time for the callback.
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(1, 1, 1);
        helper.setBlock(pos, Blocks.FURNACE);
        net.minecraft.world.level.block.entity.FurnaceBlockEntity furnace =
                (net.minecraft.world.level.block.entity.FurnaceBlockEntity) helper.getBlockEntity(pos);
        // Slot 0 is the input and slot 1 the fuel; with both filled, an enabled furnace would
        // light within the first ticks.
        furnace.setItem(0, new ItemStack(Items.RAW_IRON));
        furnace.setItem(1, new ItemStack(Items.COAL));
        // The rule id is the furnace block's registry id.
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("furnace");
        // The disabled set and sync(null) are used together; the test expects the rule to take
        // effect only after sync.
        dev.velvevo.recipe.BlockRules.disabled.add(id);
        dev.velvevo.recipe.BlockRules.sync(null);
        helper.runAtTickTime(10, () -> {
            // LIT is read before the rule is removed, so it reflects the state during the disabled
            // period.
            boolean lit = helper.getBlockState(pos).getValue(AbstractFurnaceBlock.LIT);
            // The rule is removed and synced before asserting, so a failing assert still leaves
            // furnaces enabled for later tests.
            dev.velvevo.recipe.BlockRules.disabled.remove(id);
            dev.velvevo.recipe.BlockRules.sync(null);
            helper.assertTrue(!lit, "Deaktivierter Ofen darf nicht brennen");
            helper.succeed();
        });
    }

    /** Quest-Codec: Aufgaben-Union und Items bleiben über JSON erhalten. */
    @GameTest(template = "empty")
    public static void questCodecRoundTrip(GameTestHelper helper) {
        // Registry-aware JSON ops are used because the item stacks inside the quest need
        // registries to encode.
        var ops = helper.getLevel().registryAccess().createSerializationContext(
                com.mojang.serialization.JsonOps.INSTANCE);
        // The coordinates 1.5 and -2.0 check that fractional and negative positions survive; one
        // dependency id, two tasks and two rewards cover the list fields.
        Quest quest = new Quest("abc12345", "Test", "Beschreibung", new ItemStack(Items.IRON_INGOT), 1.5, -2.0,
                List.of("dep1"),
                List.of(new ItemTask("t1", new ItemStack(Items.IRON_INGOT), 16, true),
                        new KillTask("t2", net.minecraft.resources.ResourceLocation.withDefaultNamespace("zombie"), 5)),
                List.of(new ItemReward("r1", new ItemStack(Items.DIAMOND, 3)),
                        new StageReward("r2", "eisenzeit")));

        // getOrThrow on both encode and parse turns any codec error into a failure that carries
        // the codec's message.
        var json = Quest.CODEC.encodeStart(ops, quest).getOrThrow();
        Quest back = Quest.CODEC.parse(ops, json).getOrThrow();
        // Only id, x and the list sizes are compared here; the next assert checks one task in
        // detail.
        helper.assertTrue(back.id().equals("abc12345") && back.x() == 1.5 && back.tasks().size() == 2
                        && back.rewards().size() == 2,
                "Quest-JSON Round-Trip fehlgeschlagen: " + json);
        // The pattern match proves the task union rebuilt an ItemTask and kept consume and the
        // count of 16.
        helper.assertTrue(back.tasks().getFirst() instanceof ItemTask it && it.consume() && it.count() == 16,
                "ItemTask falsch gelesen");
        helper.succeed();
    }

	/**
	 * Loot-Ersetzung: Override echte Items, ungültiges JSON wird abgewiesen, Stage-Lock, Deaktivieren,
	 * Eintrag hinzufügen und entfernen — alles am echten Registry-Loot-Table.
	 */
	@GameTest(template = "empty")
	public static void lootRules(GameTestHelper helper) {
		// Works against the real simple_dungeon chest table through the server's reloadable
		// registries. It covers overrides, validation, stage locks, disabling, preview editing,
		// injected tables and editor round trips on vanilla tables.
		MinecraftServer server = helper.getLevel().getServer();
		ResourceLocation id = ResourceLocation.withDefaultNamespace("chests/simple_dungeon");
		// The loot registry is looked up by this key, which wraps the same id the rule maps use.
		ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id);
		// An existing disabled flag and lock are taken out here and the old override is read, so
		// the finally block can restore all three.
		boolean wasDisabled = LootRules.disabled.remove(id);
		String oldLock = LootRules.locked.remove(id);
		JsonElement oldOverride = LootRules.overrides.get(id);
		ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
				new GameProfile(UUID.randomUUID(), "velvevo-loot-test"));
		// Each call builds chest loot params with origin and the fake player as THIS_ENTITY; the
		// stage-lock asserts below depend on the player being passed.
		java.util.function.Supplier<java.util.List<ItemStack>> roll = () -> {
			LootParams params = new LootParams.Builder(helper.getLevel())
					.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
							net.minecraft.world.phys.Vec3.ZERO)
					.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY,
							player)
					.create(LootContextParamSets.CHEST);
			// The table is fetched fresh on every call, so each roll sees the latest override.
			return server.reloadableRegistries().getLootTable(key).getRandomItems(params);
		};
		try {
			// The overrides reach the game through this datapack id, so the later checks mean
			// nothing unless it is selected.
			helper.assertTrue(server.getPackRepository().getSelectedIds().contains("velvevo/loot_tables"),
					"Velvevo-Datapack nicht aktiv: " + server.getPackRepository().getSelectedIds());
			// Override mit echten Items ersetzt den Loot
			String error = LootRules.setOverride(server, id, JsonParser.parseString("""
					{"type":"minecraft:chest","pools":[{"rolls":1,"entries":[{"type":"minecraft:item","name":"minecraft:diamond",
					 "functions":[{"function":"minecraft:set_count","count":7}]}]}]}"""));
			// setOverride returns null on success and an error message when the JSON is rejected.
			helper.assertTrue(error == null, "Override ungültig: " + error);
			java.util.List<ItemStack> loot = roll.get();
			// One pool, one roll, one diamond entry with set_count 7, so exactly one stack of 7
			// diamonds.
			helper.assertTrue(loot.size() == 1 && loot.getFirst().is(Items.DIAMOND) && loot.getFirst().getCount() == 7,
					"Override nicht angewendet: " + loot);
			// ungültiges JSON wird abgewiesen
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(
					"{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"nope:x\"}]}]}")) != null,
					"Ungültige Table wurde akzeptiert");
			// Stage-Lock: ohne Stage leer, mit Stage Loot
			LootRules.locked.put(id, "stage:velvevo_loot_test");
			// Without the stage a locked table yields an empty list.
			helper.assertTrue(roll.get().isEmpty(), "Gesperrte Table darf ohne Stage nichts liefern");
			QuestEngine.setStage(player, "velvevo_loot_test", true);
			// After granting the stage to the player passed as THIS_ENTITY, the same table yields
			// loot again.
			helper.assertTrue(!roll.get().isEmpty(), "Mit Stage sollte die Table Loot liefern");
			QuestEngine.setStage(player, "velvevo_loot_test", false);
			// The lock is removed before the disable case so each case is tested alone.
			LootRules.locked.remove(id);
			// Deaktiviert: leer
			LootRules.disabled.add(id);
			// A disabled table also yields nothing, independent of any stage.
			helper.assertTrue(roll.get().isEmpty(), "Deaktivierte Table darf nichts liefern");
			LootRules.disabled.remove(id);
			// Eintrag hinzufügen und über den Vorschau-Pfad löschen
			String base = LootRules.tableJson(server, id);
			// tableJson returns the current table, here the diamond override, as a string. addItem
			// adds an emerald entry with count 2 to 5 and a 25 % chance; the parse below finds it
			// as the first line of the last pool.
			String added = LootPreview.addItem(base, ResourceLocation.withDefaultNamespace("emerald"), 2, 5, 25.0);
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(added)) == null,
					"Add item erzeugt ungültige Table");
			java.util.List<LootPreview.Pool> pools = LootPreview.parse(added);
			// Each preview line carries its pool index and path, which removeEntry uses to find
			// the same entry again.
			LootPreview.Line last = pools.getLast().lines().getFirst();
			// The count range is shown with an en dash, so the comparison uses that character; the
			// percentage is compared with a tolerance of 0.01.
			helper.assertTrue(Math.abs(last.percent() - 25.0) < 0.01 && last.count().equals("2–5"),
					"Vorschau falsch: " + last);
			// Removing the only entry of the added pool drops the pool, so the pool count falls by
			// one.
			String removed = LootPreview.removeEntry(added, last.pool(), last.path());
			helper.assertTrue(removed != null && LootPreview.parse(removed).size() == pools.size() - 1,
					"Eintrag nicht entfernt");
			// Eingefügte Table wird gewürfelt
			ResourceLocation injId = ResourceLocation.fromNamespaceAndPath("velvevo", "test/injected");
			// A separate table under the velvevo namespace that always drops one nether star.
			helper.assertTrue(LootRules.setOverride(server, injId, JsonParser.parseString(
					"""
					{"type":"minecraft:chest","pools":[{"rolls":1,"entries":[{"type":"minecraft:item","name":"minecraft:nether_star"}]}]}"""))
							== null,
					"Inject-Table ungültig");
			// The injection list holds named rules with a percentage chance and target tables;
			// here 100 % into simple_dungeon.
			LootRules.setInjections(injId, JsonParser.parseString(
					"[{\"name\":\"Dungeon\",\"chance\":100,\"tables\":[\"" + id + "\"]}]"
			).getAsJsonArray());
			// A nested try removes the injection and its table even if one of the two asserts
			// fails.
			try {
				helper.assertTrue(roll.get().stream().anyMatch(s -> s.is(Items.NETHER_STAR)),
						"Eingefügte Table wurde nicht gewürfelt");
				// 0 % Chance: Table wird nicht gewürfelt
				LootRules.setInjections(injId, JsonParser.parseString(
						"[{\"name\":\"Dungeon\",\"chance\":0,\"tables\":[\"" + id + "\"]}]"
				).getAsJsonArray());
				// With chance 0 the injected table is never rolled, so no star may appear.
				helper.assertTrue(roll.get().stream().noneMatch(s -> s.is(Items.NETHER_STAR)),
						"0 % Chance wurde trotzdem gewürfelt");
			} finally {
				// null clears the injection list for the table.
				LootRules.setInjections(injId, null);
				LootRules.removeOverride(injId);
			}
			// Editor-Round-trip auf echten Vanilla-Tables: muss gültig bleiben
			// und keinen einzigen Eintrag verlieren
			for (String t : java.util.List.of("chests/end_city_treasure", "chests/village/village_weaponsmith",
					"entities/zombie", "gameplay/fishing/fish", "chests/ancient_city", "blocks/oak_leaves")) {
				// Each vanilla table is parsed into the editor model and written back. The result
				// must still be accepted as an override and keep the same number of preview lines.
				ResourceLocation tid = ResourceLocation.withDefaultNamespace(t);
				String original = LootRules.tableJson(server, tid);
				LootTableModel m = LootTableModel.parse(original);
				String round = m.toJson();
				// The simple_dungeon id is reused as the target, since setOverride both validates
				// and applies the JSON; the finally block undoes it.
				helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(round)) == null,
						"Editor macht " + t + " ungültig");
				// Lines are summed across all pools, so a line lost in any pool changes the total.
				int before = LootPreview.parse(original).stream().mapToInt(pp -> pp.lines().size()).sum();
				int after = LootPreview.parse(round).stream().mapToInt(pp -> pp.lines().size()).sum();
				helper.assertTrue(before == after, t + ": Einträge verloren (" + before + " → " + after + ")");
			}
			// Neue Table vom Editor gebaut, mit Bereichen, funktioniert
			LootTableModel fresh = LootTableModel.empty();
			// Editor entry fields are strings, matching text inputs: min 2, max 6, weight 3.
			LootTableModel.Entry entry = LootTableModel.Entry.item(new ItemStack(Items.GOLD_INGOT));
			entry.min = "2";
			entry.max = "6";
			entry.weight = "3";
			fresh.pools.getFirst().entries.add(entry);
			// With chance 50 and a single entry, the line shows 50 % regardless of the weight of
			// 3.
			fresh.pools.getFirst().chance = "50";
			String built = fresh.toJson();
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(built)) == null,
					"Neue Table ungültig: " + built);
			// The first line of the first pool is the gold entry just added, shown as "2–6".
			LootPreview.Line line = LootPreview.parse(built).getFirst().lines().getFirst();
			helper.assertTrue(line.count().equals("2–6") && Math.abs(line.percent() - 50.0) < 0.01,
					"Neue Table falsch: " + line);
			// Vanilla-Table bleibt über tableJson als JSON lesbar
			String json = LootRules.tableJson(server,
					ResourceLocation.withDefaultNamespace("chests/end_city_treasure"));
			// Reading a vanilla table as JSON must give an object with a non-empty pools array.
			helper.assertTrue(json != null && json.contains("pools"), "Vanilla-Table konnte nicht als JSON gelesen werden");
			JsonArray preview = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("pools");
			helper.assertTrue(!preview.isEmpty(), "Keine Pools im JSON");
		} finally {
			// The test override is always removed, and an earlier override, if any, is set again
			// from its saved JSON.
			LootRules.removeOverride(id);
			if (oldOverride != null) {
				LootRules.setOverride(server, id, oldOverride);
			}
			// The test lock is cleared before the saved one is put back, so a lock is only left
			// behind if one existed before.
			LootRules.locked.remove(id);
			if (oldLock != null) {
				LootRules.locked.put(id, oldLock);
			}
			if (wasDisabled) {
				LootRules.disabled.add(id);
			}
		}
		helper.succeed();
	}

	/**
	 * Mob-Sperre, Enchantment-Sperre, Trade-Ersetzung, benutzbare Blöcke und Belohnungs-Optionen —
	 * am echten Spawn-Event, echten Loot-Stacks und dem echten Trade-Event.
	 */
	@GameTest(template = "empty")
	public static void worldRules(GameTestHelper helper) {
		// Checks five rule areas on real events and data: disabled mob spawns, disabled
		// enchantments, villager trade replacement, which blocks count as usable, and reward
		// options in the quest codec.
		ServerLevel level = helper.getLevel();
		// Mob-Sperre
		IdRuleSet mobs = IdRuleSet.MOBS;
		ResourceLocation zombieId = ResourceLocation.withDefaultNamespace("zombie");
		// Whether zombie was already disabled decides whether the finally block removes it again.
		boolean wasDisabled = mobs.disabled.contains(zombieId);
		mobs.disabled.add(zombieId);
		try {
			net.minecraft.world.entity.monster.Zombie zombie =
					net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
			// Built by hand for a natural spawn at 0, 64, 0 with no spawn group data; the handler
			// only has to cancel it.
			net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event =
					new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(zombie, level,
							0, 64, 0, level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.ZERO),
							net.minecraft.world.entity.MobSpawnType.NATURAL, null, null);
			// The handler marks the result through isSpawnCancelled rather than the usual
			// isCanceled flag, which is what the assert reads.
			WorldRules.onFinalizeSpawn(event);
			helper.assertTrue(event.isSpawnCancelled(), "Deaktivierter Mob ist trotzdem gespawnt");
		} finally {
			if (!wasDisabled) {
				mobs.disabled.remove(zombieId);
			}
		}
		// Enchantment-Sperre: gesperrte Bücher werden zu leeren Büchern, Schärfe unwirksam
		IdRuleSet ench = IdRuleSet.ENCHANTMENTS;
		ResourceLocation sharp = ResourceLocation.withDefaultNamespace("sharpness");
		// Sharpness is only removed in finally if it was not disabled before.
		boolean sharpWas = ench.disabled.contains(sharp);
		ench.disabled.add(sharp);
		try {
			net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> holder =
					level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.SHARPNESS);
			ItemStack book = net.minecraft.world.item.EnchantedBookItem.createForEnchantment(
					new EnchantmentInstance(holder, 3));
			// stripLoot edits the list in place; the second argument is null in this call.
			var loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack>();
			loot.add(book);
			WorldRules.stripLoot(loot, null);
			// A book whose only enchantment is disabled must turn into a plain book, not vanish
			// from the list.
			helper.assertTrue(loot.getFirst().is(Items.BOOK), "Deaktivierte Verzauberung nicht aus dem Loot entfernt: " + loot.getFirst());
			ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
			sword.enchant(holder, 5);
			// enchant with a disabled enchantment must leave level 0 on the sword.
			helper.assertTrue(sword.getEnchantmentLevel(holder) == 0, "Deaktivierte Verzauberung wirkt noch");
		} finally {
			if (!sharpWas) {
				ench.disabled.remove(sharp);
			}
		}
		// Verzauberungstisch-Menü lässt sich für einen Fake-Spieler erzeugen
		net.neoforged.neoforge.common.util.FakePlayer fake = FakePlayerFactory.get(level,
				new GameProfile(UUID.randomUUID(), "velvevo-ench-test"));
		// Only constructs the menu; the check is that building it for a fake player throws
		// nothing.
		new net.minecraft.world.inventory.EnchantmentMenu(0, fake.getInventory(),
				net.minecraft.world.inventory.ContainerLevelAccess.create(level, net.minecraft.core.BlockPos.ZERO));

		// Dorf-Handel: ersetzt (replace) den Beruf komplett
		ResourceLocation farmer = ResourceLocation.withDefaultNamespace("farmer");
		// The farmer's current trade config, which may be null, is kept for the finally block.
		JsonObject old = VillagerTrades.config.get(farmer);
		try {
			// replace true drops all vanilla farmer trades and adds one level-2 trade: 5 dirt for
			// 1 diamond, 3 uses, 1 xp.
			JsonObject cfg = com.google.gson.JsonParser.parseString("""
					{"replace":true,"trades":[{"level":2,"buy":{"id":"minecraft:dirt","count":5},
					 "sell":{"id":"minecraft:diamond","count":1},"max_uses":3,"xp":1}]}""").getAsJsonObject();
			VillagerTrades.set(farmer, cfg);
			it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<java.util.List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>> map =
					new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
			// Copies the vanilla farmer listings for levels 1 to 5 into mutable lists, because the
			// event handler edits the map in place.
			for (int i = 1; i <= 5; i++) {
				map.put(i, new java.util.ArrayList<>(java.util.List.of(net.minecraft.world.entity.npc.VillagerTrades.TRADES.get(
						net.minecraft.world.entity.npc.VillagerProfession.FARMER).get(i))));
			}
			VillagerTrades.onVillagerTrades(new net.neoforged.neoforge.event.village.VillagerTradesEvent(map,
					net.minecraft.world.entity.npc.VillagerProfession.FARMER, level.registryAccess()));
			// An empty level 1 and exactly one level-2 trade show that the whole profession was
			// replaced.
			helper.assertTrue(map.get(1).isEmpty() && map.get(2).size() == 1, "Trades nicht ersetzt: " + map);
			// getOffer needs a merchant and a random source; a fresh villager in the test level
			// supplies both.
			MerchantOffer offer = map.get(2).getFirst()
					.getOffer(new net.minecraft.world.entity.npc.Villager(
							net.minecraft.world.entity.EntityType.VILLAGER, level), level.random);
			// Cost A holds the 5 dirt and the result the diamond, as configured above.
			helper.assertTrue(offer != null && offer.getResult().is(Items.DIAMOND)
					&& offer.getCostA().getCount() == 5, "Eigener Trade falsch");
		} finally {
			// set with the saved value restores the old config, including null when there was
			// none.
			VillagerTrades.set(farmer, old);
		}
		// Interaktions-Sperre: welche Blöcke als benutzbar gelten
		helper.assertTrue(!BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.OAK_FENCE),
				"Zaun gilt als benutzbar");
		// A fence has no use action, while a furnace and a door do; these cases pin down the
		// classification both ways.
		helper.assertTrue(BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.FURNACE),
				"Ofen gilt nicht als benutzbar");
		helper.assertTrue(BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.OAK_DOOR),
				"Tür gilt nicht als benutzbar");
		// Belohnungs-Auswahl: Optionen überleben den Codec-Roundtrip
		ItemReward r1 = new ItemReward("r1", new ItemStack(Items.DIAMOND));
		ItemReward r2 = new ItemReward("r2", new ItemStack(Items.NETHERITE_INGOT));
		// The last map gives each reward id an option number, r1 option 1 and r2 option 2; the
		// assert expects this to make the quest a choice.
		Quest quest = new Quest("choice01", "Choice", "", ItemStack.EMPTY, 0, 0, java.util.List.of(),
				java.util.List.of(), java.util.List.of(r1, r2), TimeCondition.ALWAYS,
				java.util.Map.of("r1", 1, "r2", 2));
		net.minecraft.resources.RegistryOps<com.google.gson.JsonElement> ops =
				level.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
		Quest back = Quest.CODEC.parse(ops, Quest.CODEC.encodeStart(ops, quest).getOrThrow()).getOrThrow();
		// options lists the option numbers 1 and 2 in order, and optionOf looks up the number of a
		// given reward.
		helper.assertTrue(back.hasChoice() && back.options().equals(java.util.List.of(1, 2)) && back.optionOf(r2) == 2,
				"Belohnungs-Optionen verloren");

		helper.succeed();
	}

    /**
     * Prüft JEDES Rezept auf seine Editierbarkeit: Der Server erzeugt das Serializer-JSON, das Formular-Modell parst
     * es und prüft: die JSON-Form bleibt gültig, alle Item-/Tag-Knoten sind auffindbar, das Endergebnis fehlt nicht,
     * und JEDER Item-Knoten lässt sich gegen ein gültiges Item ersetzen. Fehlerberichte enthalten Beispiele samt JSON.
     */
    @GameTest(template = "empty", timeoutTicks = 2000)
    public static void recipeFormAllRecipes(GameTestHelper helper) {
        // Encodes every loaded recipe to its serializer JSON, parses it into the form model and
        // counts six kinds of problem per serializer. Only reparse and edit failures fail the
        // test; the rest are logged.
        MinecraftServer server = helper.getLevel().getServer();
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // n has seven counters, indexed like names below; examples keeps at most three messages
        // per serializer.
        record Stats(int[] n, List<String> examples) {}
        // A TreeMap keeps the report sorted by serializer id.
        Map<String, Stats> stats = new java.util.TreeMap<>();
        String[] names = {"total", "encodeFail", "reparseFail", "missingInput", "missingOutput", "editFail",
                "tooLong"};
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer());
            // A serializer with no registry key gets the group "null" through String.valueOf
            // instead of throwing.
            Stats st = stats.computeIfAbsent(String.valueOf(typeId), k -> new Stats(new int[7], new ArrayList<>()));
            st.n()[0]++;
            // Adds 1 to the counter at the given index and, while fewer than three examples exist,
            // stores one made of the name at that index, the recipe id and the message.
            java.util.function.BiConsumer<Integer, String> fail = (index, msg) -> {
                st.n()[index]++;
                if (st.examples().size() < 3) {
                    st.examples().add(names[index] + " " + holder.id() + ": " + msg);
                }
            };
            // Encoding uses the game's own recipe dispatch codec, so the JSON matches what the
            // serializer writes.
            DataResult<JsonElement> enc = Recipe.CODEC.encodeStart(ops, holder.value());
            // A recipe that fails to encode, or encodes to something other than an object, is
            // counted and skipped, since the form needs an object.
            if (enc.error().isPresent() || !enc.getOrThrow().isJsonObject()) {
                fail.accept(1, enc.error().map(error -> error.message()).orElse("not an object"));
                continue;
            }
            JsonObject json = enc.getOrThrow().getAsJsonObject();
            // Oversized JSON over 30000 characters is only counted as tooLong; the recipe is still
            // checked.
            if (json.toString().length() > 30000) fail.accept(6, String.valueOf(json.toString().length()));
            // The form works on a deep copy, so the original JSON stays intact for the error
            // messages.
            RecipeForm form = new RecipeForm(json.deepCopy());
            // validate returns null when the form's JSON still parses as a recipe, and otherwise
            // the error text.
            String err = form.validate(ops);
            if (err != null) {
                fail.accept(2, err);
                continue;
            }
            Set<ResourceLocation> found = new HashSet<>();
            // Collects every item id that any leaf of the form points to.
            for (RecipeForm.Leaf leaf : form.leaves()) found.addAll(leaf.ids());
            // every filled input slot of the recipe must be present in the form tree
            for (Ingredient ing : holder.value().getIngredients()) {
                // Empty ingredients are blank grid cells and need no match.
                if (ing.isEmpty()) continue;
                // An ingredient counts as found when any of its matching items is among the leaf
                // ids, so one item of a tag is enough.
                boolean any = Arrays.stream(ing.getItems())
                        .anyMatch(s -> found.contains(
                                BuiltInRegistries.ITEM.getKey(s.getItem())));
                if (!any) {
                    fail.accept(3, Arrays.stream(ing.getItems()).limit(2)
                            .map(s -> s.getItem().toString()).toList() + " JSON=" + json);
                    // Only the first missing ingredient of a recipe is reported.
                    break;
                }
            }
            ItemStack result = ItemStack.EMPTY;
            try {
                // Some recipe types throw here or return an empty stack; either way the output
                // check is skipped.
                result = holder.value().getResultItem(server.registryAccess());
            } catch (Exception ignored) {}
            // A non-empty result whose item is not among the leaf ids counts as missingOutput.
            if (!result.isEmpty() && !found.contains(BuiltInRegistries.ITEM.getKey(result.getItem()))) {
                fail.accept(4, result.getItem().toString());
            }
            // Each leaf is edited in a fresh copy of the form, so one edit never affects the next.
            for (RecipeForm.Leaf leaf : form.leaves()) {
                RecipeForm copy = new RecipeForm(form.json.deepCopy());
                // Cell leaves use path elements 1 and 2 as row and column; the cell is written
                // back as a copy of itself.
                if (leaf.isCell()) {
                    JsonElement cell = copy.cell((Integer) leaf.path().get(1), (Integer) leaf.path().get(2));
                    if (cell == null || !cell.isJsonObject()) continue;
                    copy.setCell((Integer) leaf.path().get(1), (Integer) leaf.path().get(2),
                            cell.getAsJsonObject().deepCopy());
                } else if (leaf.kind() == RecipeForm.Kind.INGREDIENT
                        || leaf.kind() == RecipeForm.Kind.STACK) {
                    JsonElement el = copy.get(leaf.path());
                    if (el == null || !el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // The current item id is read from "item" or, failing that, from "id"; leaves
                    // with neither are skipped.
                    String id = o.has("item") && o.get("item").isJsonPrimitive()
                            ? o.get("item").getAsString()
                            : o.has("id") && o.get("id").isJsonPrimitive()
                                    ? o.get("id").getAsString()
                                    : null;
                    if (id == null) continue;
                    // Writes the same item the leaf already had, so a validation failure comes
                    // from how the form writes, not from the item chosen.
                    copy.setItem(leaf.path(), id, leaf.results());
                } else {
                    // Leaves that are neither cells nor ingredient or stack nodes have no item to
                    // set.
                    continue;
                }
                String editError = copy.validate(ops);
                if (editError != null) {
                    fail.accept(5, leaf.path() + " \u2192 " + editError);
                    // One failed edit is enough to report a recipe, so the loop stops there.
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder("Velvevo form report:\n");
        int problems = 0;
        for (var e : stats.entrySet()) {
            int[] n = e.getValue().n();
            // bad covers all six problem kinds for the OK marker, while problems adds only reparse
            // (index 2) and edit (index 5) failures.
            int bad = n[1] + n[2] + n[3] + n[4] + n[5] + n[6];
            problems += n[2] + n[5];
            // Fixed-width columns: 45 characters for the serializer id and 5 for the recipe count.
            sb.append(String.format("  %-45s %5d recipes", e.getKey(), n[0]));
            for (int i = 1; i < n.length; i++) if (n[i] > 0) sb.append("  ").append(names[i]).append('=').append(n[i]);
            if (bad == 0) sb.append("  OK");
            sb.append('\n');
            // Examples longer than 300 characters are cut and end with an ellipsis.
            for (String ex : e.getValue().examples())
                sb.append("      ").append(ex.length() > 300 ? ex.substring(0, 300) + "\u2026" : ex).append('\n');
        }
        Velvevo.LOGGER.info(sb.toString());
        // nur Reparse- und Edit-Fehler lassen den Test fehlschlagen
        helper.assertTrue(problems == 0,
                problems + " Rezepte werden durch den Editor ungültig – siehe 'Velvevo form report' im Log");
        helper.succeed();
    }

    /**
     * Checks that a chapter locked behind another chapter and a stage unlocks only when both hold,
     * and that a stage task completes as soon as the stage is granted. It also checks that a
     * chapter reward can be claimed and is marked claimed, and that requirements and hideLocked
     * survive the chapter codec.
     */
    @GameTest(template = "empty")
    public static void chapterRequirementsAndStageTask(GameTestHelper helper) {
        QuestBook book = QuestEngine.book();
        // Kapitel A: eine Stage-Aufgabe, deren Abschluss Kapitel B freischaltet
        StageTask stageTask = new StageTask("st1", "velvevo_test_gate");
        // The gate quest's only task is a stage task, so granting the stage alone completes it and
        // with it the gate chapter.
        Quest q1 = new Quest("ctq00001", "Gate", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(stageTask), List.of());
        Chapter gate = new Chapter("ctgate01", "Gate chapter", ItemStack.EMPTY, List.of(q1));
        // Kapitel B: gesperrt bis Kapitel A abgeschlossen ist UND die Stage gesetzt wurde
        Quest q2 = new Quest("ctq00002", "Locked", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("ck1")), List.of());
        // The locked chapter's single quest has only a checkmark task and no dependencies, so its
        // availability depends only on the chapter lock.
        Chapter locked = new Chapter("ctlock01", "Locked chapter", ItemStack.EMPTY, List.of(q2));
        // Requirements are strings with a "chapter:" or "stage:" prefix; both must hold before the
        // chapter unlocks.
        locked.requires.add("chapter:ctgate01");
        locked.requires.add("stage:velvevo_test_gate");
        // Kapitel-Belohnung
        gate.rewards.add(new ItemReward("cr1", new ItemStack(Items.EMERALD, 7)));
        book.chapters.add(gate);
        book.chapters.add(locked);
        // Both chapters go into the live book before reindex, so their quest ids resolve during
        // the test.
        book.reindex();
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-chapter-test"));
        try {
            // Progress and context are fetched once; the asserts below expect this same progress
            // object to change after setStage.
            var progress = QuestEngine.progress(player);
            var ctx = QuestEngine.context(player);
            helper.assertTrue(!locked.isUnlocked(book, progress), "Kapitel sollte gesperrt sein");
            // q2 has no dependencies of its own, so a false here comes from the chapter lock.
            helper.assertTrue(!QuestEngine.isAvailable(book, progress, q2, ctx),
                    "Quest im gesperrten Kapitel darf nicht verfügbar sein");
            // Stage setzen → Kapitel-Aufgabe wird erledigt
            QuestEngine.setStage(player, "velvevo_test_gate", true);
            // The stage task must complete right away on setStage, without waiting for a tick.
            helper.assertTrue(progress.isCompleted("ctq00001"), "Stage-Aufgabe wurde nicht erledigt");
            helper.assertTrue(locked.isUnlocked(book, progress), "Kapitel sollte jetzt frei sein");
            helper.assertTrue(QuestEngine.isAvailable(book, progress, q2, ctx), "Quest sollte jetzt verfügbar sein");
            // Kapitel-Belohnung holen
            player.getInventory().clearContent();
            // Chapter rewards are claimed through the same claim call as quests, keyed by the
            // chapter's reward key; 7 emeralds are expected.
            QuestEngine.claim(player, gate.rewardKey());
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 7, "Kapitel-Belohnung nicht erhalten");
            helper.assertTrue(progress.isClaimed(gate.rewardKey()), "Kapitel-Belohnung nicht als abgeholt markiert");
            // Kapitel-Voraussetzungen überleben das Codec (JSON)
            RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // hideLocked is set just before encoding, so the round trip covers the flag as well.
            locked.hideLocked = true;
            Chapter back = Chapter.CODEC.parse(ops, Chapter.CODEC.encodeStart(ops, locked).getOrThrow()).getOrThrow();
            helper.assertTrue(back.requires.equals(locked.requires) && back.hideLocked,
                    "Kapitel-Voraussetzungen gehen beim Speichern verloren");
        } finally {
            // The stage is cleared first, then both chapters are removed and the book reindexed.
            QuestEngine.setStage(player, "velvevo_test_gate", false);
            book.chapters.remove(gate);
            book.chapters.remove(locked);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * NPC-Vorlagen: konfigurierter Dialog (mit Bedingungen und Aktionen), Aufgabe "Mit NPC sprechen" und
     * Sicht/Interaktions-Bedingungen – inklusive Codec-Roundtrip.
     */
    @GameTest(template = "empty")
    public static void npcDialog(GameTestHelper helper) {
        // Registers an NPC template, spawns its entity and drives interact and choose the way a
        // player would, then checks the template codec.
        QuestBook book = QuestEngine.book();
        QuestBook draft = QuestEngine.draft();
        // Dialog: "give" gibt eine Stage und öffnet die zweite Seite, "secret" ist an die Stage `velvevo_npc_vip` gebunden
        NpcDef.Option give = new NpcDef.Option("Give", "stage_add", "velvevo_npc_reward", "p2", List.of());
        // Each option carries a label, an action, its value, a next page id and conditions; "Give"
        // has no conditions and leads to page p2, while "Secret" requires stage velvevo_npc_vip.
        NpcDef.Option secret = new NpcDef.Option("Secret", "stage_add", "velvevo_npc_secret", "",
                List.of("stage:velvevo_npc_vip"));
        NpcDef.Node hello = new NpcDef.Node("p1", "Hi {player}", List.of(give, secret));
        NpcDef.Node page2 = new NpcDef.Node("p2", "Bye", List.of());
        // The visibility list hides the NPC while velvevo_npc_hidden is set; the leading "!"
        // negates the stage condition.
        NpcDef def = new NpcDef("npctest1", "Tester", ResourceLocation.withDefaultNamespace("zombie"), true, true,
                List.of("!stage:velvevo_npc_hidden"), List.of(hello, page2));
        // The template goes into both the live book and the draft, and the finally block removes
        // it from both.
        book.npcs.add(def);
        draft.npcs.add(def);
        // Aufgabe: mit dem NPC sprechen
        Quest talkQuest = new Quest("npcq0001", "Talk", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new TalkTask("tk1", "npctest1")), List.of());
        // A chapter whose single quest asks the player to talk to this template's NPC.
        Chapter chapter = new Chapter("npcch001", "NPC test", ItemStack.EMPTY, List.of(talkQuest));
        book.chapters.add(chapter);
        book.reindex();
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-npc-test"));
        // The entity is created but only added to the level after its position and template id are
        // set.
        var npc = dev.velvevo.registry.ModEntities.NPC.get()
                .create(helper.getLevel());
        try {
            BlockPos pos = helper.absolutePos(BlockPos.ZERO);
            npc.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            // Setting the template id must copy name and model onto the entity, as the next two
            // asserts check.
            npc.setNpcId("npctest1");
            helper.getLevel().addFreshEntity(npc);
            // The player stands one block east of the NPC before interacting.
            player.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            helper.assertTrue("Tester".equals(npc.getCustomName().getString()), "Name nicht aus der Vorlage übernommen");
            helper.assertTrue(npc.model().getPath().equals("zombie"), "Modell nicht übernommen");
            // der NPC ist unverwundbar
            helper.assertTrue(!npc.hurt(helper.getLevel().damageSources().playerAttack(player), 100.0F)
                    && npc.isAlive(), "NPC ist nicht unverwundbar");
            // mit unsichtbarem NPC keine Interaktion (und keine Aufgabe)
            QuestEngine.setStage(player, "velvevo_npc_hidden", true);
            // While the hidden stage is set, interacting must neither start the dialog nor count
            // the talk task.
            NpcEngine.interact(player, npc);
            var progress = QuestEngine.progress(player);
            helper.assertTrue(!progress.isCompleted("npcq0001"), "Unsichtbarer NPC darf nicht ansprechbar sein");
            QuestEngine.setStage(player, "velvevo_npc_hidden", false);
            // ansprechen: Aufgabe erledigt
            NpcEngine.interact(player, npc);
            // The same call without the hidden stage completes the talk task.
            helper.assertTrue(progress.isCompleted("npcq0001"), "Aufgabe 'Mit NPC sprechen' nicht erledigt");
            // Antwort "give" führt ihre Aktion aus
            NpcEngine.choose(player, npc.getId(), "p1", 0);
            // choose takes the entity id, the page id and the option index; index 0 is "Give",
            // whose action adds velvevo_npc_reward.
            helper.assertTrue(progress.stages.contains("velvevo_npc_reward"), "Antwort-Aktion 'Stage geben' nicht ausgeführt");
            // Antwort mit Bedingung greift erst, wenn die Stage gesetzt ist
            NpcEngine.choose(player, npc.getId(), "p1", 1);
            // Index 1 is "Secret"; its stage condition is not met yet, so its action must not run.
            helper.assertTrue(!progress.stages.contains("velvevo_npc_secret"), "Antwort trotz fehlender Bedingung ausgeführt");
            QuestEngine.setStage(player, "velvevo_npc_vip", true);
            NpcEngine.choose(player, npc.getId(), "p1", 1);
            // After granting velvevo_npc_vip the same choice runs its action.
            helper.assertTrue(progress.stages.contains("velvevo_npc_secret"), "Antwort mit erfüllter Bedingung nicht ausgeführt");
            // JSON-Roundtrip
            RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // back.equals(def) compares the whole template, so every field must survive the codec.
            NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
            helper.assertTrue(back.equals(def), "NPC-Vorlage geht beim Speichern verloren");
        } finally {
            // All four stages are cleared whether or not the test got that far.
            for (String s : List.of("velvevo_npc_reward", "velvevo_npc_secret", "velvevo_npc_vip", "velvevo_npc_hidden"))
                QuestEngine.setStage(player, s, false);
            // The entity is discarded before the template is removed from the books.
            npc.discard();
            book.npcs.remove(def);
            draft.npcs.remove(def);
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Verhalten, Spawn-Bedingungen und Auto-Spawn: ziehen ein, wenn die Bedingungen nicht (mehr) passen. */
    @GameTest(template = "empty")
    public static void npcBehaviorAndSpawn(GameTestHelper helper) {
        // Builds spawn conditions from the test world's current time, biome and dimension so they
        // match, then changes one clause at a time. A second NPC with Nether-only rules is spawned
        // to check that it withdraws.
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        long time = level.getDayTime();
        // floorMod keeps the time of day in 0..23999 even for a negative day time.
        int now = (int) Math.floorMod(time, 24000L);
        // The biome at the test origin; plains is used only when the biome holder has no key.
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse("minecraft:plains");
        String dim = level.dimension().location().toString();
        NpcDef.Node hello = new NpcDef.Node("p1", "Hi", List.of());
        // passende Bedingungen: aktuelle Tageszeit (±500), aktuelles Biom, aktuelle Dimension, jedes Wetter
        NpcDef.Spawn here = new NpcDef.Spawn(false, 10, 1,
                Math.floorMod(now - 500, 24000), Math.floorMod(now + 500, 24000),
                "any", List.of(dim), List.of(biome), List.of(), true);
        // The asserts after spawning expect max health 10, scale 1.5 and an NPC that takes damage
        // from this behavior.
        NpcDef.Behavior mortal = new NpcDef.Behavior("wander", 5, true, 10, 30, 1.5F);
        NpcDef def = new NpcDef("npctest2", "Wanderer", ResourceLocation.withDefaultNamespace("pig"), true, true,
                List.of(), List.of(hello), mortal, here);
        book.npcs.add(def);
        NpcEntity npc = null;
        try {
            // Bedingungen: jede einzelne Klausel wirkt
            helper.assertTrue(NpcEngine.conditionsMet(level, pos, here), "Passende Bedingungen werden nicht erkannt");
            // A window 2000 to 3000 ticks after now cannot contain the current time, so only the
            // time clause fails.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1,
                    Math.floorMod(now + 2000, 24000), Math.floorMod(now + 3000, 24000), "any", List.of(), List.of(), List.of(), true)),
                    "Zeitfenster ignoriert");
            // Requires the Nether, which is not this level's dimension.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of("minecraft:the_nether"), List.of(), List.of(), true)), "Dimension ignoriert");
            // Requires a biome id that no biome has.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of(), List.of("minecraft:the_void_velvevo_test"), List.of(), true)), "Biom ignoriert");
            // Asks for the opposite of the current weather, so the check fails whatever the
            // weather is.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    level.isRaining() ? "clear" : "rain", List.of(), List.of(), List.of(), true)), "Wetter ignoriert");
            // Requires a stronghold at the test position, which the asserts expect to be absent.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of(), List.of(), List.of("minecraft:stronghold"), true)), "Struktur ignoriert");
            // Nachtfenster, das über Mitternacht läuft
            NpcDef.Spawn night = new NpcDef.Spawn(false, 10, 1, 13000, 1000, "any", List.of(), List.of(), List.of(), true);
            // 13000 to 1000 wraps past midnight: 18000 and 500 lie inside, 6000 does not.
            helper.assertTrue(night.timeMatches(18000) && night.timeMatches(500) && !night.timeMatches(6000),
                    "Nacht-Zeitfenster falsch");
            // Spawn: Lebenspunkte und Größe übernommen
            npc = NpcEngine.spawn(level, pos, 0, "npctest2", false);
            // The last spawn argument is false in every spawn call in this file.
            helper.assertTrue(npc != null, "NPC nicht gespawnt");
            // Right after spawning, health is both the maximum and the current value.
            helper.assertTrue(npc.getMaxHealth() == 10 && npc.getHealth() == 10,
                    "Lebenspunkte nicht übernommen: " + npc.getMaxHealth());
            helper.assertTrue(Math.abs(npc.npcScale() - 1.5F) < 0.001F, "Größe nicht übernommen");
            // mortal: nimmt Schaden
            helper.assertTrue(npc.hurt(level.damageSources().generic(), 4.0F) && npc.getHealth() == 6,
                    "Sterblicher NPC nimmt keinen Schaden");
            // passend → da
            helper.assertTrue(!npc.isAway(), "NPC ist trotz passender Bedingungen weg");
        } finally {
            // Cleans up only the first template and entity; the second NPC below has its own
            // cleanup in the delayed task.
            book.npcs.remove(def);
            if (npc != null) npc.discard();
        }
        // unpassend (andere Dimension) → der NPC zieht sich zurück
        NpcDef away = new NpcDef("npctest3", "Night", ResourceLocation.withDefaultNamespace("pig"), true, true,
                List.of(), List.of(hello), NpcDef.Behavior.DEFAULT,
                new NpcDef.Spawn(false, 10, 1, -1, -1, "any", List.of("minecraft:the_nether"), List.of(), List.of(), true));
        book.npcs.add(away);
        // Spawned two blocks above the origin under rules that require the Nether, so its
        // conditions do not hold here.
        NpcEntity gone = NpcEngine.spawn(level, pos.above(2), 0, "npctest3", false);
        // Codec-Roundtrip des Verhaltens und der Spawn-Regeln
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Encodes the first template, whose behavior and spawn rules differ from the defaults, so
        // those fields are covered.
        NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
        helper.assertTrue(back.equals(def), "Verhalten/Spawn-Regeln gehen beim Speichern verloren");
        // kurz warten, bis der Rückzug greift
        helper.runAfterDelay(25L, () -> {
            // Runs 25 ticks later; the finally block removes the template and entity even if an
            // assert fails, while succeed is reached only when both pass.
            try {
                // isAway being true shows the NPC withdrew because its spawn conditions do not
                // hold.
                helper.assertTrue(gone != null && gone.isAway(),
                        "NPC verschwindet nicht, obwohl die Bedingungen nicht passen");
                // unsterblich
                helper.assertTrue(!gone.hurt(level.damageSources().generic(), 4.0F), "Unsterblicher NPC nimmt Schaden");
            } finally {
                book.npcs.remove(away);
                if (gone != null) gone.discard();
            }
            helper.succeed();
        });
    }

    /** Auftrags-Ablauf: anbieten, annehmen, Fortschritt, Abgabe, Belohnung, Wartezeit, Zeitlimit. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void npcJobs(GameTestHelper helper) {
        // Walks one job through its whole lifecycle with two NPCs: offer, accept, progress,
        // hand-in with item removal, reward, cooldown, random task picks, rotation, and a time
        // limit that expires after a delay.
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();
        // consume true means the 4 dirt are taken from the inventory on hand-in.
        ItemTask bring = new ItemTask("jt_bring", new ItemStack(Items.DIRT), 4L, true);
        MineTask mine = new MineTask("jt_mine", "minecraft:stone", 2L);
        // j4 below puts a 2 at the position holding 0 here and pickTasks must return exactly 2 of
        // its tasks; job2 differs from this job by a 1 after the reward list, the short time
        // limit.
        NpcDef.Job job = new NpcDef.Job("job1", "Dirt", "Bring dirt", "Thanks",
                List.of(bring, mine), 0, List.of(new StageReward("jr1", "velvevo_job_reward")), 0, 10, true, List.of());
        NpcDef def = new NpcDef("npcjob1", "Worker", ResourceLocation.withDefaultNamespace("villager"),
                true, true, List.of(), List.of(
                        new NpcDef.Node("p1", "Hi", List.of())),
                NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(job), 600);
        // Auftrag mit kurzem Zeitlimit
        NpcDef.Job quick = new NpcDef.Job("job2", "Quick", "", "", List.of(new CheckmarkTask("jt_c")), 0,
                List.of(), 1, 10, true, List.of());
        // The second NPC offers only the timed job.
        NpcDef def2 = new NpcDef("npcjob2", "Hurry", ResourceLocation.withDefaultNamespace("villager"),
                true, true, List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(quick), 0);
        book.npcs.add(def);
        book.npcs.add(def2);

        // A fresh fake player per test run, placed one block east of the first NPC.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-job-test"));
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        player.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        NpcEntity npc = NpcEngine.spawn(level, pos, 0f, "npcjob1", false);
        NpcEntity npc2 = NpcEngine.spawn(level, pos.east(2), 0f, "npcjob2", false);
        var progress = QuestEngine.progress(player);

        try {
            // Interaktion bietet den Auftrag an, annehmen gehört zur Auftragslogik
            NpcJobs.open(player, npc, def);
            // open offers a job and stores it, not yet accepted, under the NPC id in
            // progress.jobs.
            var offer = progress.jobs.get("npcjob1");
            helper.assertTrue(offer != null && !offer.accepted() && offer.job().equals("job1"), "Auftrag nicht angeboten");
            // Vor dem Annehmen zählt nichts
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            // Job progress is keyed by jobKey built from the NPC id, apart from quest ids; mining
            // before accepting must leave it at 0.
            helper.assertTrue(progress.taskProgress(PlayerProgress.jobKey("npcjob1"), "jt_mine") == 0,
                    "Fortschritt vor dem Annehmen gezählt");
            // Annehmen
            NpcJobs.action(player, npc.getId(), 0);
            // Action 0 accepts the offered job; action 2 below hands it in.
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob1"), "Auftrag nicht angenommen");

            // Abbauen zählt für die Aufgabe des Auftrags
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            // Two mined stone blocks meet the mine task's target of 2.
            helper.assertTrue(progress.taskProgress(PlayerProgress.jobKey("npcjob1"), "jt_mine") == 2,
                    "Abbau-Aufgabe des Auftrags zählt nicht");

            // Abgabe scheitert ohne die Items
            NpcJobs.action(player, npc.getId(), 2);
            // Handing in without dirt must keep the job active and give no reward.
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob1") && !progress.stages.contains("velvevo_job_reward"),
                    "Abgabe ohne Items angenommen");
            // Mit 5 Dirt: abgegeben werden nur 4
            player.getInventory().add(new ItemStack(Items.DIRT, 5));
            // With 5 dirt in the inventory and 4 required, exactly 4 are taken, leaving 1.
            NpcJobs.action(player, npc.getId(), 2);
            helper.assertTrue(progress.stages.contains("velvevo_job_reward"), "Belohnung nicht gegeben");
            // A finished job is removed from progress.jobs.
            helper.assertTrue(!progress.jobs.containsKey("npcjob1"), "Auftrag nach Abgabe noch offen");
            helper.assertTrue(player.getInventory().countItem(Items.DIRT) == 1, "Abzugebende Items nicht genommen");
            // Wartezeit: ein neuer Auftrag bleibt gesperrt
            helper.assertTrue(progress.jobCooldowns.getOrDefault("npcjob1", 0L) > NpcJobs.now(player),
                    "Wartezeit nicht gesetzt");
            // Reopening while the cooldown runs must not create a new offer.
            NpcJobs.open(player, npc, def);
            helper.assertTrue(!progress.jobs.containsKey("npcjob1"), "Neuer Auftrag trotz Wartezeit");

            // Zufällige Aufgaben-Auswahl: genau N von M
            NpcDef.Job four = new NpcDef.Job("j4", "Four", "", "",
                    List.of(new CheckmarkTask("a"), new CheckmarkTask("b"), new CheckmarkTask("c"), new CheckmarkTask("d")),
                    2, List.of(), 0, 10, true, List.of());
            // pickTasks picks 2 of the 4 tasks, as the job asks.
            helper.assertTrue(NpcJobs.pickTasks(four, level.getRandom()).size() == 2, "Zufällige Aufgaben-Auswahl falsch");
            // Rotation: der zuletzt erledigte Auftrag wird nicht direkt wiederholt
            NpcDef two = new NpcDef("npcjob3", "Two", def.model(), true, true,
                    List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(job, four), 0);
            // Marks job1 as the NPC's last job; with two jobs on offer the roll must return the
            // other one every time, checked 20 times.
            progress.lastJobs.put("npcjob3", "job1");
            for (int i = 0; i < 20; i++) {
                NpcDef.Job rolled = NpcJobs.roll(player, two, progress, level.getRandom());
                helper.assertTrue(rolled != null && rolled.id().equals("j4"), "Letzter Auftrag wurde direkt wiederholt");
            }

            // Zeitlimit: annehmen, warten, laeuft ab
            NpcJobs.open(player, npc2, def2);
            // Accepts the timed job; it is checked again 60 ticks later.
            NpcJobs.action(player, npc2.getId(), 0);
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob2"), "Zeit-Auftrag nicht angenommen");
        } catch (RuntimeException e) {
            // Only runtime exceptions, which include failed asserts, trigger cleanup here before
            // being rethrown; on success cleanup waits for the delayed check.
            cleanupJobs(book, def, def2, npc, npc2, player);
            throw e;
        }
        helper.runAfterDelay(60, () -> {
            try {
                // After 60 ticks checkTime must end the timed job; cleanup runs in finally either
                // way.
                NpcJobs.checkTime(player);
                helper.assertTrue(!progress.jobs.containsKey("npcjob2"), "Abgelaufener Auftrag nicht beendet");
            } finally {
                cleanupJobs(book, def, def2, npc, npc2, player);
            }
            helper.succeed();
        });
    }

    /**
     * Removes both NPC templates, discards whichever entities were spawned and clears the stage
     * that the first job's reward grants; either entity may be null if spawning failed.
     */
    private static void cleanupJobs(QuestBook book, NpcDef a, NpcDef b, @Nullable Entity n1,
                                     @Nullable Entity n2, ServerPlayer player) {
        book.npcs.remove(a);
        book.npcs.remove(b);
        if (n1 != null) n1.discard();
        if (n2 != null) n2.discard();
        QuestEngine.setStage(player, "velvevo_job_reward", false);
    }

    /** Aussehen: Ausrüstung, Baby, Leuchten, Namensfarbe, Speichern, Hitbox und Drops. */
    @GameTest(template = "empty")
    public static void npcLooks(GameTestHelper helper) {
        // Spawns a zombie-model NPC with equipment, baby, glowing and a name color and checks each
        // look on the entity. Then it checks a player-model NPC's hitbox and that equipment is not
        // dropped on death.
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();

        // Equipment is keyed by slot name; the asserts read the two flags as baby and glowing, and
        // 0xFF5555 as the name color.
        NpcDef.Looks looks = new NpcDef.Looks(
                Map.of("mainhand", new ItemStack(Items.DIAMOND_SWORD),
                        "head", new ItemStack(Items.GOLDEN_HELMET)), true, true, 0xFF5555);
        NpcDef def = new NpcDef("npclooks", "Knight", ResourceLocation.withDefaultNamespace("zombie"),
                true, true, List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(), 0, looks);
        book.npcs.add(def);
        NpcEntity npc = NpcEngine.spawn(level, helper.absolutePos(BlockPos.ZERO), 0f, "npclooks", false);
        try {
            helper.assertTrue(npc.getMainHandItem().is(Items.DIAMOND_SWORD), "Item in der Hand fehlt");
            helper.assertTrue(npc.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET), "Helm fehlt");
            helper.assertTrue(npc.isBaby(), "Baby nicht übernommen");
            // 0.975 is half the zombie's normal height of 1.95, so the baby setting must also
            // shrink the hitbox.
            helper.assertTrue(Math.abs(npc.getBbHeight() - 0.975f) < 0.01f, "Baby-Hitbox falsch: " + npc.getBbHeight());
            helper.assertTrue(npc.hasGlowingTag(), "Leuchten nicht übernommen");
            // The color is read from the style of the custom name.
            TextColor color = npc.getCustomName().getStyle().getColor();
            helper.assertTrue(color != null && color.getValue() == 0xFF5555, "Namensfarbe nicht übernommen");

            // Datenmodell hält das Aussehen fest, auch über Speichern/Laden
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
            helper.assertTrue(back.looks().equals(looks), "Aussehen geht beim Speichern verloren");

            // Spieler-Modell: normale Spieler-Hitbox
            NpcDef player = new NpcDef("npclooks2", "Steve", NpcDef.PLAYER_MODEL, true, true, List.of(), List.of());
            book.npcs.add(player);
            // The player model must give the standard player height of 1.8.
            NpcEntity steve = NpcEngine.spawn(level, helper.absolutePos(BlockPos.ZERO).east(2), 0f, "npclooks2", false);
            helper.assertTrue(Math.abs(steve.getBbHeight() - 1.8f) < 0.01f,
                    "Spieler-Modell hat falsche Hitbox: " + steve.getBbHeight());
            steve.discard();
            book.npcs.remove(player);

            // Ausrüstung fällt beim Tod nicht auf den Boden
            npc.kill();
            // Looks for item entities within 3 blocks of the dead NPC that carry either equipment
            // piece.
            List<ItemEntity> drops = level.getEntitiesOfClass(
                    ItemEntity.class, npc.getBoundingBox().inflate(3));
            helper.assertTrue(drops.stream().noneMatch(i -> i.getItem().is(Items.DIAMOND_SWORD)
                    || i.getItem().is(Items.GOLDEN_HELMET)), "NPC hat Ausrüstung fallen gelassen");
        } finally {
            // discard also covers the case where the kill above was never reached.
            book.npcs.remove(def);
            npc.discard();
        }
        helper.succeed();
    }

    /** Eigene Items und Blöcke: registriert, Eigenschaften, Name, Modell, Drop und Speichern. */
    @GameTest(template = "empty")
    public static void customContent(GameTestHelper helper) {
        // Takes the startup content definitions and checks every item and block against the
        // registries, its properties, the resource pack files and the codec.
        ContentDefs defs = CustomContent.startup();
        // The loops check whatever content the server started with; with none, only the codec, id
        // and atlas checks run.
        for (ContentDefs.ItemDef d : defs.items()) {
            // A missing id resolves to air, so comparing with AIR doubles as a registration check.
            Item item = BuiltInRegistries.ITEM.get(CustomContent.rl(d.id()));
            helper.assertTrue(item != Items.AIR && CustomContent.isRegistered(d.id()),
                    "Eigenes Item nicht registriert: " + d.id());
            ItemStack stack = new ItemStack(item);
            // Tools and armor must stack to 1 and take damage; every other item must use its
            // configured max stack.
            boolean gear = ContentDefs.isTool(d.type()) || ContentDefs.isArmor(d.type());
            helper.assertTrue(gear ? stack.getMaxStackSize() == 1 && stack.isDamageableItem()
                    : stack.getMaxStackSize() == d.maxStack(), "Stack-Größe falsch: " + d.id());
            if (ContentDefs.isTool(d.type())) {
                // Tool durability must match the definition's tool stats.
                helper.assertTrue(stack.getMaxDamage() == d.tool().durability(),
                        "Haltbarkeit falsch: " + d.id());
                if ("sword".equals(d.type()))
                    helper.assertTrue(item instanceof SwordItem, "Kein Schwert: " + d.id());
                // A pickaxe must be the correct tool for stone drops.
                if ("pickaxe".equals(d.type()))
                    helper.assertTrue(stack.isCorrectToolForDrops(Blocks.STONE.defaultBlockState()),
                            "Spitzhacke baut keinen Stein ab");
            }
            // Armor must be an ArmorItem with the configured defense.
            if (ContentDefs.isArmor(d.type()))
                helper.assertTrue(item instanceof ArmorItem ai && ai.getDefense() == d.armor().defense(),
                        "Rüstung falsch: " + d.id());
            helper.assertTrue(stack.getHoverName().getString().equals(d.name()),
                    "Name falsch: " + stack.getHoverName().getString());
            // An item has a food component exactly when its food value is positive.
            helper.assertTrue((d.food() > 0) == (stack.get(DataComponents.FOOD) != null),
                    "Essen falsch: " + d.id());
            // Item-Modell muss im Resource-Pack liegen
            helper.assertTrue(Files.exists(CustomContent.resourcePackDir()
                    .resolve("assets/velvevo/models/item/" + d.id() + ".json")),
                    "Item-Modell fehlt");
        }
        for (ContentDefs.BlockDef d : defs.blocks()) {
            // Same air check as for items, here on the block registry.
            Block block = BuiltInRegistries.BLOCK.get(CustomContent.rl(d.id()));
            helper.assertTrue(block != Blocks.AIR, "Eigener Block nicht registriert: " + d.id());
            // Each shape check only applies when the shape is set; other shapes pass.
            helper.assertTrue(!"slab".equals(d.shape()) || block instanceof SlabBlock,
                    "Keine Stufe: " + d.id());
            helper.assertTrue(!"stairs".equals(d.shape()) || block instanceof StairBlock,
                    "Keine Treppe: " + d.id());
            helper.assertTrue(!"pillar".equals(d.shape()) || block instanceof RotatedPillarBlock,
                    "Keine Säule: " + d.id());
            helper.assertTrue(block.asItem() != Items.AIR, "Block-Item fehlt: " + d.id());
            BlockState state = block.defaultBlockState();
            // Light level must match exactly; hardness is compared with a tolerance of 0.001
            // because it is a float.
            helper.assertTrue(state.getLightEmission() == d.light(), "Licht falsch: " + d.id());
            helper.assertTrue(Math.abs(state.getDestroySpeed(helper.getLevel(), BlockPos.ZERO) - d.hardness()) < 0.001f,
                    "Härte falsch: " + d.id());
            if ("pickaxe".equals(d.tool()))
                helper.assertTrue(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                        "Werkzeug-Tag fehlt: " + d.id());
            // The block's own loot table must exist, so breaking it drops something.
            LootTable loot = helper.getLevel().getServer()
                    .reloadableRegistries().getLootTable(block.getLootTable());
            helper.assertTrue(loot != LootTable.EMPTY,
                    "Drop (Loot-Table) fehlt: " + d.id());
            helper.setBlock(new BlockPos(1, 1, 1), block); // lässt sich in die Welt setzen
            helper.assertBlockPresent(block, new BlockPos(1, 1, 1));
        }
        // Eigene Inhalte überstehen Speichern/Laden
        var ops = JsonOps.INSTANCE;
        // Plain JSON ops are enough here; the definitions hold no registry-bound values.
        ContentDefs back = ContentDefs.CODEC.parse(ops, ContentDefs.CODEC.encodeStart(ops, defs).getOrThrow()).getOrThrow();
        helper.assertTrue(back.equals(defs), "Eigene Inhalte gehen beim Speichern verloren");
        // idFrom lowercases, turns spaces into underscores and drops other symbols: "Ruby Ore!"
        // becomes "ruby_ore".
        helper.assertTrue(ContentDefs.idFrom("Ruby Ore!").equals("ruby_ore"), "Id aus Name falsch");
        // Atlas-Eintrag für eigene Texturen im Resource-Pack
        helper.assertTrue(Files.exists(CustomContent.resourcePackDir()
                .resolve("assets/minecraft/atlases/blocks.json")), "Atlas-Eintrag für eigene Texturen fehlt");
        helper.succeed();
    }

    /** Pokémon-Aufgaben: Fangen/Besiegen mit Filtern, Stufe als Fortschritt. */
    @GameTest(template = "empty")
    public static void pokemonTasks(GameTestHelper helper) {
        // Drives Pokémon task progress through onPokemon with plain strings, so the first part
        // runs without Cobblemon; the part that needs real Cobblemon entities runs only when the
        // mod is loaded.
        QuestBook book = QuestEngine.book();
        // Catch 2 fire types; defeat 1 Pikachu with the flag true, which the asserts show requires
        // a shiny; a level task with an empty filter and target 20.
        PokemonTask catchTask = new PokemonTask("pk1", "catch", "type:fire", 2, false);
        PokemonTask defeatTask = new PokemonTask("pk2", "defeat", "cobblemon:pikachu", 1, true);
        PokemonTask levelTask = new PokemonTask("pk3", "level", "", 20, false);
        Quest q = new Quest("pkq00001", "Poke", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(catchTask, defeatTask, levelTask), List.of());
        Chapter ch = new Chapter("pkch0001", "Pokemon test", ItemStack.EMPTY, List.of(q));
        book.chapters.add(ch);
        book.reindex();

        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "velvevo-pokemon-test"));
        PlayerProgress progress = QuestEngine.progress(p);
        try {
            // Typ-Filter: nur Feuer zählt
            QuestEngine.onPokemon(p, "catch", "cobblemon:charmander", List.of("fire"), false, 5);
            // Squirtle's water type misses the "type:fire" filter, so only the Charmander catch
            // counts.
            QuestEngine.onPokemon(p, "catch", "cobblemon:squirtle", List.of("water"), false, 5);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk1") == 1, "Typ-Filter beim Fangen falsch");

            // Besiegen verlangt ein Shiny-Pikachu.
            QuestEngine.onPokemon(p, "defeat", "cobblemon:pikachu", List.of("electric"), false, 10);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk2") == 0, "Shiny-Filter ignoriert");
            // Arguments: event kind, species id, types, shiny flag, level; the shiny defeat
            // counts.
            QuestEngine.onPokemon(p, "defeat", "cobblemon:pikachu", List.of("electric"), true, 10);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk2") == 1, "Besiegen nicht gezählt");

            // Die Stufe zählt als höchster erreichter Wert.
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 12);
            // A lower level after 12 does not lower the progress, so the task keeps the highest
            // level seen.
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 9);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk3") == 12, "Level-Fortschritt falsch");

            // Alle drei zusammen erledigen die Quest.
            QuestEngine.onPokemon(p, "catch", "cobblemon:vulpix", List.of("fire"), false, 5);
            // A second fire catch makes 2 and level 20 meets the target, so all three tasks are
            // done.
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 20);
            helper.assertTrue(progress.isCompleted("pkq00001"), "Pokémon-Quest nicht abgeschlossen");

            // Deaktivierte Art darf nicht spawnen.
            net.minecraft.resources.ResourceLocation pikachu =
                    net.minecraft.resources.ResourceLocation.parse("cobblemon:pokemon/pikachu");
            // Species spawn rules use ids of the form "cobblemon:pokemon/<name>".
            dev.velvevo.recipe.IdRuleSet.MOBS.disabled.add(pikachu);
            try {
                helper.assertTrue(!dev.velvevo.recipe.WorldRules.spawnAllowed(
                        helper.getLevel(), 0, 0, 0, pikachu), "Deaktivierte Art darf nicht spawnen");
                // Disabling one species must not block another.
                helper.assertTrue(dev.velvevo.recipe.WorldRules.spawnAllowed(helper.getLevel(), 0, 0, 0,
                        net.minecraft.resources.ResourceLocation.parse("cobblemon:pokemon/eevee")), "Andere Art blockiert");
            } finally {
                dev.velvevo.recipe.IdRuleSet.MOBS.disabled.remove(pikachu);
            }

            // Species data and entity creation need the real Cobblemon mod.
            if (Compat.cobblemon()) {
                // Arten-Datenbank aus Cobblemon
                java.util.List<dev.velvevo.compat.cobblemon.CobblemonData.SpeciesInfo> all =
                        dev.velvevo.compat.cobblemon.CobblemonData.species();
                helper.assertTrue(all.size() > 100, "Cobblemon-Arten nicht gefunden: " + all.size());
                // ruleId maps a species id to the rule id form used above.
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonData.ruleId("cobblemon:pikachu").equals(pikachu),
                        "Regel-Id falsch");

                // Kill-Aufgabe mit Art-Filter
                Quest killQ = new Quest("pkq00002", "Kill", "", ItemStack.EMPTY, 0, 0, List.of(),
                        List.of(new KillTask("kp1", pikachu, 1)), List.of());
                // Added to the existing chapter, so the book must be reindexed again for the new
                // quest id.
                ch.quests.add(killQ);
                book.reindex();
                net.minecraft.world.entity.Entity eevee = dev.velvevo.compat.cobblemon.CobblemonCompat
                        .create(helper.getLevel(), "cobblemon:eevee");
                net.minecraft.world.entity.Entity pika = dev.velvevo.compat.cobblemon.CobblemonCompat
                        .create(helper.getLevel(), "cobblemon:pikachu");
                helper.assertTrue(eevee != null && pika != null, "Cobblemon-Wesen nicht erzeugt");
                QuestEngine.onKill(p, eevee);
                // An Eevee kill must not count toward the Pikachu filter.
                helper.assertTrue(progress.taskProgress("pkq00002", "kp1") == 0, "Falsche Art gezählt");
                QuestEngine.onKill(p, pika);
                helper.assertTrue(progress.isCompleted("pkq00002"), "Töten einer Art nicht gezählt");
                // Reset so the kill quest leaves no progress on the fake player.
                progress.resetQuest("pkq00002");

                // Belohnung: konkrete Art und zufällige Art
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonCompat
                        .give(p, "cobblemon:pikachu", 12, true) != null, "Cobblemon-Belohnung fehlgeschlagen");
                // An empty species id asks for a random species; the result must still be
                // non-null.
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonCompat
                        .give(p, "", 5, false) != null, "Zufälliges Cobblemon fehlgeschlagen");

                // NPC passt sich dem gewählten Wesen an
                net.minecraft.world.entity.EntityDimensions dims =
                        dev.velvevo.compat.cobblemon.CobblemonData.dimensions("cobblemon:pikachu");
                dev.velvevo.quest.npc.NpcDef npcDef = new dev.velvevo.quest.npc.NpcDef(
                        "npcpika", "Pika", pikachu, true, true, List.of(), List.of());
                book.npcs.add(npcDef);
                dev.velvevo.npc.NpcEntity npc = dev.velvevo.npc.NpcEngine.spawn(helper.getLevel(),
                        helper.absolutePos(net.minecraft.core.BlockPos.ZERO), 0, "npcpika", false);
                // The NPC's hitbox height must match the species' dimensions within 0.01.
                helper.assertTrue(dims != null && Math.abs(npc.getBbHeight() - dims.height()) < 0.01F,
                        "NPC-Hitbox passt nicht zur Art: " + npc.getBbHeight());
                npc.discard();
                book.npcs.remove(npcDef);
            }
        } finally {
            progress.resetQuest("pkq00001");
            book.chapters.remove(ch);
            book.reindex();
        }
        helper.succeed();
    }

    /** Das Questbuch lässt sich deaktivieren; die Einstellung wird gespeichert und im Sync-Paket übertragen. */
    @GameTest(template = "empty")
    public static void questBookSetting(GameTestHelper helper) {
        // Saves questBook false and theme steampunk, changes both in memory, then loads and checks
        // that the saved values return and reach the sync packet.
        boolean previous = ServerSettings.questBook;
        String previousTheme = ServerSettings.theme;
        try {
            ServerSettings.questBook = false;
            ServerSettings.theme = "steampunk";
            ServerSettings.save();
            // The values are changed before load, so a load that did nothing would leave them
            // wrong and fail.
            ServerSettings.questBook = true;
            ServerSettings.theme = "cosmic";
            ServerSettings.load();
            helper.assertTrue(!ServerSettings.questBook, "Questbuch-Einstellung nicht gespeichert");
            helper.assertTrue(!ServerSettings.packet().questBook(), "Sync-Paket falsch");
            // Das Theme ist ebenfalls eine Server-Einstellung.
            helper.assertTrue("steampunk".equals(ServerSettings.theme)
                    && "steampunk".equals(ServerSettings.packet().theme()), "Theme nicht gespeichert");
        } finally {
            // Puts the previous values back and saves them, so the settings file ends as it
            // started.
            ServerSettings.questBook = previous;
            ServerSettings.theme = previousTheme;
            ServerSettings.save();
        }
        helper.succeed();
    }

    /**
     * Theme-Vorschau: Änderungen gelten nur als Entwurf, Speichern übernimmt sie,
     * Verwerfen setzt zurück — ohne die gespeicherte Einstellung anzufassen.
     */
    @GameTest(template = "empty")
    public static void themeDraft(GameTestHelper helper) {
        // Checks that a draft theme changes neither the saved theme nor the sync packet, that
        // discarding clears the draft, and that publishing makes it the theme.
        var server = helper.getLevel().getServer();
        String previous = ServerSettings.theme;
        try {
            ServerSettings.theme = "cosmic";
            ServerSettings.setDraftTheme(server, "nature");
            helper.assertTrue("cosmic".equals(ServerSettings.theme),
                    "Theme ohne Speichern übernommen");
            // Spieler sehen den Entwurf nicht.
            helper.assertTrue("cosmic".equals(ServerSettings.packet().theme()),
                    "Spieler sehen den Entwurf");
            // discardDraft leaves draftTheme null and the theme unchanged.
            ServerSettings.discardDraft(server);
            helper.assertTrue(ServerSettings.draftTheme == null
                    && "cosmic".equals(ServerSettings.theme), "Verwerfen setzt nicht zurück");

            ServerSettings.setDraftTheme(server, "dark");
            // publishDraft moves the draft into theme and clears draftTheme.
            ServerSettings.publishDraft(server);
            helper.assertTrue("dark".equals(ServerSettings.theme)
                    && ServerSettings.draftTheme == null, "Speichern übernimmt das Theme nicht");
        } finally {
            // The draft field is cleared directly in case an assert stopped before discard or
            // publish.
            ServerSettings.draftTheme = null;
            ServerSettings.theme = previous;
            ServerSettings.save();
        }
        helper.succeed();
    }

    /** Energie-Ports: bindbare Aufgaben, Verbrauch, Durchleitung, Bank, Ausgabe, Energie-Events. */
    @GameTest(template = "empty")
    public static void energyPort(GameTestHelper helper) {
        // Binds energy ports to tasks of three test quests and checks energy flow through the
        // block capability, event counting, a rate task, the energy reward bank and output mode.
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-energy-test"));
        // Drei Quests: verbrauchend (10000 FE, Belohnung 50000), durchgelassen (1000 FE), Rate.
        EnergyTask t1 = new EnergyTask("et1", "total", 10000, 1, true);
        EnergyTask t2 = new EnergyTask("et2", "total", 1000, 1, false);
        // A rate task; the asserts below show that a second with 2500 counts toward its 2 while a
        // second with 500 resets it.
        EnergyTask t3 = new EnergyTask("et3", "rate", 100, 2, true);
        Quest q1 = new Quest("energyq1", "Consume", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t1),
                List.of(new EnergyReward("er1", 50000)));
        Quest q2 = new Quest("energyq2", "Pass", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t2), List.of());
        Quest q3 = new Quest("energyq3", "Rate", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t3), List.of());
        Chapter ch = new Chapter("energych", "Energy test", ItemStack.EMPTY, List.of(q1, q2, q3));
        QuestBook book = QuestEngine.book();
        book.chapters.add(ch);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(p);
        try {
            // Alle drei Energie-Aufgaben der Test-Quests sind bindbar.
            long bindable = QuestEngine.energyTargets(p).stream()
                    .filter(t -> t.key().startsWith("energyq")).count();
            // energyTargets lists the player's open energy tasks; filtering on the "energyq"
            // prefix ignores other quests in the book.
            helper.assertTrue(bindable == 3, "Bindbare Energie-Aufgaben falsch: " + bindable);

            dev.velvevo.energy.EnergyPortBlock block =
                    dev.velvevo.registry.ModBlocks.ENERGY_PORT.get();
            net.minecraft.core.BlockPos port1 = new net.minecraft.core.BlockPos(1, 1, 1);
            net.minecraft.core.BlockPos port2 = new net.minecraft.core.BlockPos(2, 1, 1);
            net.minecraft.core.BlockPos port3 = new net.minecraft.core.BlockPos(1, 1, 3);
            for (net.minecraft.core.BlockPos pos : List.of(port1, port2, port3)) helper.setBlock(pos, block);
            var be1 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port1));
            var be2 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port2));
            var be3 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port3));
            // Every port needs an owner so its energy counts for this player.
            for (var be : List.of(be1, be2, be3)) be.setOwner(p);
            // The flag matches each task's own consume setting: true for et1, false for et2.
            be1.bind("energyq1", "et1", true);
            be2.bind("energyq2", "et2", false);

            var cap = net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK;
            // Verbrauchend: nimmt voll an und zählt.
            var in1 = level.getCapability(cap, helper.absolutePos(port1), net.minecraft.core.Direction.UP);
            // 6000 FE into the consuming port is accepted in full and added to its total.
            helper.assertTrue(in1.receiveEnergy(6000, false) == 6000 && be1.total() == 6000,
                    "Verbrauchender Port nimmt nichts an");
            // Durchleitung mit Abnehmer: gibt es weiter und zählt dort mit.
            var in2 = level.getCapability(cap, helper.absolutePos(port2), net.minecraft.core.Direction.EAST);
            // Port 2 sits one block east of port 1, so the 1000 FE it passes on reach port 1: 6000
            // + 1000 = 7000.
            helper.assertTrue(in2.receiveEnergy(1000, false) == 1000 && be2.total() == 1000 && be1.total() == 7000,
                    "Durchleit-Port leitet nicht weiter");
            // Ungebundener Port ohne Abnehmer nimmt nichts an.
            var in3 = level.getCapability(cap, helper.absolutePos(port3), net.minecraft.core.Direction.UP);
            // Port 3 is unbound and has no port next to it, so even a simulated insert returns 0.
            helper.assertTrue(in3.receiveEnergy(1000, true) == 0, "Ungebundener Port ohne Abnehmer darf nichts annehmen");

            // Energie-Events: falsche Quest zählt nicht, richtige schon.
            QuestEngine.onEnergy(p, "energyq1", "et1", 6000);
            // The first 6000 counts only for the bound quest and task, energyq1/et1.
            helper.assertTrue(progress.taskProgress("energyq1", "et1") == 6000
                    && progress.taskProgress("energyq2", "et2") == 0, "Falsche Aufgabe gezählt");
            QuestEngine.onEnergy(p, "energyq2", "et1", 5000); // ungültige Bindung – ignoriert
            helper.assertTrue(progress.taskProgress("energyq2", "et1") == 0, "Ungültige Bindung gezählt");
            // A second 6000 brings et1 to 12000, past its target of 10000.
            QuestEngine.onEnergy(p, "energyq1", "et1", 6000);
            helper.assertTrue(progress.isCompleted("energyq1"), "Energie-Quest nicht abgeschlossen");
            // Erledigte Aufgaben lassen sich nicht erneut binden.
            helper.assertTrue(QuestEngine.energyTarget(p, "energyq1", "et1") == null, "Erledigte Aufgabe noch bindbar");

            // Rate-Aufgabe: 2500 FE Sekunde für Sekunde, dann bricht die Rate ein.
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            // energySecond closes one second of rate measurement for the player.
            QuestEngine.energySecond(p);
            helper.assertTrue(progress.taskProgress("energyq3", "et3") == 1, "Rate-Sekunde nicht gezählt");
            QuestEngine.onEnergy(p, "energyq3", "et3", 500);
            QuestEngine.energySecond(p);
            // A weak second resets the rate counter to 0 instead of pausing it.
            helper.assertTrue(progress.taskProgress("energyq3", "et3") == 0, "Rate fällt ab, Zähler läuft aber weiter");
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            QuestEngine.energySecond(p);
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            QuestEngine.energySecond(p);
            // Two strong seconds in a row reach the target of 2.
            helper.assertTrue(progress.isCompleted("energyq3"), "Rate-Quest nicht abgeschlossen");

            // Belohnung landet in der Energie-Bank.
            QuestEngine.claim(p, "energyq1");
            // Claiming energyq1 puts its 50000 reward into the player's energy bank.
            helper.assertTrue(progress.energyBank == 50000, "Energie-Belohnung nicht in der Bank: " + progress.energyBank);

            // Modus umschalten: Ausgabeport gibt Bank-Energie ab.
            level.setBlock(helper.absolutePos(port3), level.getBlockState(helper.absolutePos(port3))
                    .setValue(dev.velvevo.energy.EnergyPortBlock.MODE,
                            dev.velvevo.energy.EnergyPortBlock.Mode.OUTPUT), 3);
            // Flag 3 updates neighbours and clients; the capability is fetched again after the
            // mode change.
            var out = level.getCapability(cap, helper.absolutePos(port3), net.minecraft.core.Direction.UP);
            helper.assertTrue(out != null && out.canExtract() && !out.canReceive(), "Output-Port falsch eingestellt");
            // Extracting 20000 from the 50000 bank leaves 30000.
            helper.assertTrue(out.extractEnergy(20000, false) == 20000 && progress.energyBank == 30000,
                    "Output gibt keine Bank-Energie ab");
        } finally {
            // Quest state and bank are reset for this fake player before the chapter is removed.
            for (String qid : List.of("energyq1", "energyq2", "energyq3")) progress.resetQuest(qid);
            progress.energyBank = 0;
            book.chapters.remove(ch);
            book.reindex();
        }
        helper.succeed();
    }

    /** Welt-Events: Zeitplan, Codec, Regeln, Start/Stop, Bedingungen. */
    @GameTest(template = "empty")
    public static void worldEvents(GameTestHelper helper) {
        // Checks the interval schedule math, the event codec and stage name, mob, craft and NPC
        // rules outside and during an event, manual start and stop, and a player-count gate with
        // inversion.
        var server = helper.getLevel().getServer();
        // Zeitplan im Intervall-Modus.
        EventDef.Schedule sched = new EventDef.Schedule("interval", 10, 3, 2, 0);
        // With 24000 ticks a day, these asserts describe a run from day 2 up to just before day 5,
        // ticks 48000 to 119999, repeating every 10 days.
        helper.assertTrue(!sched.scheduled(24000) && sched.scheduled(48000)
                && sched.scheduled(119999) && !sched.scheduled(120000), "Intervall falsch");
        // So the next start after tick 120000 is day 12 (2 + 10), tick 288000, and a run active on
        // day 3 (tick 72000) ends on day 5, tick 120000.
        helper.assertTrue(sched.scheduled(288000) && sched.nextStart(120000) == 288000
                && sched.scheduledEnd(72000) == 120000, "Nächster Start/Ende falsch");
        // Codec-Rundlauf inkl. aller Regel-Arten.
        net.minecraft.resources.ResourceLocation evMob =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_mob");
        net.minecraft.resources.ResourceLocation evMob2 =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_mob2");
        net.minecraft.resources.ResourceLocation evItem =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_item");
        // The asserts read the rule lists as: mob allowed only during the event, mob blocked
        // during it, item craftable only during it, an empty list, and an NPC present only during
        // it.
        EventDef def = new EventDef("evtest", "Blood Moon", "minecraft:clock", true, "",
                new EventDef.Schedule("manual", 10, 1, 0, 0), EventDef.Gate.NONE, EventDef.World.DEFAULT,
                new EventDef.Rules(List.of(evMob.toString()), List.of(evMob2.toString()),
                        List.of(evItem.toString()), List.of(), List.of("evnpc")), EventDef.Announce.DEFAULT);
        // The stage name is "event_" plus the lowercased name with spaces replaced by underscores.
        helper.assertTrue("event_blood_moon".equals(def.stageName()), "Stage-Name falsch: " + def.stageName());
        com.google.gson.JsonElement json = EventDef.CODEC.encodeStart(
                com.mojang.serialization.JsonOps.INSTANCE, def).getOrThrow();
        EventDef back = EventDef.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow();
        helper.assertTrue(back.equals(def), "Codec verliert Daten");

        QuestBook book = QuestEngine.book();
        book.events.add(def);
        try {
            // update with a manual event in the book must not start it.
            EventEngine.update(server);
            helper.assertTrue(!EventEngine.isActive("evtest"), "Manuelles Event läuft von selbst");
            // Outside the event evMob is blocked and evMob2 allowed; during it the two swap.
            helper.assertTrue(!EventEngine.mobAllowed(evMob) && EventEngine.mobAllowed(evMob2),
                    "Mob-Regeln außerhalb falsch");
            helper.assertTrue(!EventEngine.craftAllowed(evItem) && !EventEngine.npcPresent("evnpc")
                    && EventEngine.npcPresent("other"), "Craft/NPC außerhalb falsch");
            // Start/Stop direkt
            helper.assertTrue(EventEngine.start(server, "evtest") && EventEngine.isActive("evtest"),
                    "Start klappt nicht");
            helper.assertTrue(EventEngine.mobAllowed(evMob) && !EventEngine.mobAllowed(evMob2),
                    "Mob-Regeln während falsch");
            helper.assertTrue(EventEngine.craftAllowed(evItem) && EventEngine.npcPresent("evnpc"),
                    "Craft/NPC während falsch");
            // status reports an end time for each running event.
            helper.assertTrue(EventEngine.status(server).ends().containsKey("evtest"), "Status ohne Ende");
            EventEngine.stop(server, "evtest");
            // After stop the event is inactive and its mob rule back to the outside state.
            helper.assertTrue(!EventEngine.isActive("evtest") && !EventEngine.mobAllowed(evMob), "Stop klappt nicht");

            // Spielerzahl-Bedingung mit Invertieren
            EventDef.Condition cond = EventDef.Condition.create("players").withValues(1000, 0, "", false);
            // A "when" schedule driven by its gate: a player condition with 1000 is not met in the
            // test world, so update must not start it.
            EventDef when = new EventDef("evwhen", "When", "minecraft:clock", true, "",
                    new EventDef.Schedule("when", 1, 1, 0, 0), new EventDef.Gate(true, List.of(cond)),
                    EventDef.World.DEFAULT, EventDef.Rules.DEFAULT, new EventDef.Announce(false, "", "", "", ""));
            book.events.add(when);
            EventEngine.update(server);
            helper.assertTrue(!EventEngine.isActive("evwhen"), "Bedingung ignoriert");
            // The event is replaced in the list with a copy whose condition has the invert flag
            // set, which must start it on the next update.
            book.events.set(book.events.indexOf(when), new EventDef("evwhen", "When", "minecraft:clock", true, "",
                    when.schedule(), new EventDef.Gate(true, List.of(cond.withValues(1000, 0, "", true))),
                    when.world(), when.rules(), when.announce()));
            EventEngine.update(server);
            helper.assertTrue(EventEngine.isActive("evwhen"), "Umgekehrte Bedingung startet nicht");
            // Removed before the next update so the conditional event is stopped again.
            book.events.removeIf(e -> e.id().equals("evwhen"));
            EventEngine.update(server);
        } finally {
            // Removes and stops the event, also drops it from the stored running set, then updates
            // once more so the engine matches the book.
            book.events.remove(def);
            EventEngine.stop(server, "evtest");
            dev.velvevo.event.EventData.get(server).running.remove("evtest");
            EventEngine.update(server);
        }
        helper.succeed();
    }

    /** Order and event conditions of tasks. */
    @GameTest(template = "empty")
    public static void taskConditions(GameTestHelper helper) {
        // Task gates: td counts only after tw is done, and tc only while event gateev runs; the
        // quest's event reward ends that event when claimed.
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "velvevo-gate-test"));
        ItemTask wood = new ItemTask("tw", new ItemStack(Items.OAK_LOG), 1L, true, "");
        ItemTask dia = new ItemTask("td", new ItemStack(Items.DIAMOND_BLOCK), 1L, true, "");
        CheckmarkTask check = new CheckmarkTask("tc");
        // Each TaskGate holds prerequisite task ids and event ids.
        Map<String, Quest.TaskGate> gates = Map.of(
                "td", new Quest.TaskGate(List.of("tw"), List.of()),
                "tc", new Quest.TaskGate(List.of(), List.of("gateev")));
        // A manual event, so it only runs when the test starts it.
        EventDef ev = new EventDef("gateev", "Gate Event", "minecraft:clock", true, "",
                new EventDef.Schedule("manual", 10, 1.0, 0, 0), EventDef.Gate.NONE, EventDef.World.DEFAULT,
                EventDef.Rules.DEFAULT, new EventDef.Announce(false, "", "", "", ""));
        Quest quest = new Quest("gateq001", "Gates", "", ItemStack.EMPTY, 0.0, 0.0, List.of(),
                List.of(wood, dia, check), List.of(new EventReward("er", "gateev", true)),
                TimeCondition.ALWAYS, Map.of(), gates);
        // Auch der Rundgang über den Codec darf die Bedingungen nicht verlieren.
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow();
        // The round trip uses plain JSON ops; taskGates must come back equal.
        helper.assertTrue(Quest.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().taskGates().equals(quest.taskGates()),
                "Codec verliert Bedingungen");
        Chapter chapter = new Chapter("gatech", "Gate test", ItemStack.EMPTY, List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.events.add(ev);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        try {
            // Erst das Holz, dann der Diamantblock.
            player.getInventory().add(new ItemStack(Items.OAK_LOG));
            player.getInventory().add(new ItemStack(Items.DIAMOND_BLOCK));
            // Submitting the diamond block before the oak log is refused and leaves the block in
            // the inventory.
            QuestEngine.submit(player, "gateq001", "td");
            helper.assertTrue(progress.taskProgress("gateq001", "td") == 0L && player.getInventory().countItem(Items.DIAMOND_BLOCK) == 1,
                    "Diamantblock vor dem Holz angenommen");
            QuestEngine.submit(player, "gateq001", "tw");
            QuestEngine.submit(player, "gateq001", "td");
            // Once the log is in, the diamond block is accepted.
            helper.assertTrue(progress.taskProgress("gateq001", "tw") == 1L && progress.taskProgress("gateq001", "td") == 1L,
                    "Reihenfolge klappt nicht");
            // Event-Bedingung: außerhalb des Events zählt die Aufgabe nicht ...
            QuestEngine.submit(player, "gateq001", "tc");
            // Outside the event the checkmark task does not count.
            helper.assertTrue(progress.taskProgress("gateq001", "tc") == 0L, "Event-Aufgabe ohne Event gezählt");
            // ... während des Events sehr wohl, und die Belohnung beendet es.
            EventEngine.start(server, "gateev");
            // During the event it counts and completes the quest, since all three tasks are now
            // done.
            QuestEngine.submit(player, "gateq001", "tc");
            helper.assertTrue(progress.isCompleted("gateq001"), "Event-Aufgabe während des Events nicht gezählt");
            // The EventReward, with true as its last argument, stops gateev when claimed.
            QuestEngine.claim(player, "gateq001");
            helper.assertTrue(!EventEngine.isActive("gateev"), "Event-Belohnung hat das Event nicht beendet");
        } finally {
            // Stop is repeated in cleanup, then the stored running record is removed and the
            // engine updated.
            EventEngine.stop(server, "gateev");
            book.events.remove(ev);
            book.chapters.remove(chapter);
            book.reindex();
            EventData.get(server).running.remove("gateev");
            EventEngine.update(server);
        }
        helper.succeed();
    }

    /** Land claims: allies, rights, protection, force loading. */
    @GameTest(template = "empty")
    public static void territories(GameTestHelper helper) {
        // Covers claim limits, foreign unclaims, break protection, allies and per-action rights,
        // and force loading. It also covers reward bonuses, claiming for an owner, ally edits,
        // server defaults, admin drafts, message templates and map view limits.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer a = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-a"));
        ServerPlayer b = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-b"));
        // Both players stand at x and z 160008, in chunk 10000, 10000.
        a.moveTo(160008.0, 64.0, 160008.0);
        b.moveTo(160008.0, 64.0, 160008.0);
        // The old territory settings are saved here and restored in finally.
        int oldClaims = ServerSettings.territory.claims;
        int oldForce = ServerSettings.territory.forceLoads;
        boolean oldOffline = ServerSettings.territory.forceLoadOffline;
        boolean oldOn = ServerSettings.territory.enabled;
        // Limits of 2 claims and 1 forced chunk make the limit asserts exact.
        ServerSettings.territory.claims = 2;
        ServerSettings.territory.forceLoads = 1;
        ServerSettings.territory.forceLoadOffline = true;
        ServerSettings.territory.enabled = true;
        ChunkPos here = a.chunkPosition();
        long c0 = here.toLong();
        long c1 = ChunkPos.asLong(here.x + 1, here.z);
        long c2 = ChunkPos.asLong(here.x + 2, here.z);
        // A block 3, 3 into the claimed chunk c0 at y 64.
        BlockPos inside = new BlockPos(here.getMinBlockX() + 3, 64, here.getMinBlockZ() + 3);
        try {
            // Asking for three chunks with a limit of 2 claims two and returns a message.
            Component msg = Territory.act(a, Payloads.TerritoryAction.CLAIM, new long[]{c0, c1, c2});
            Claims data = Claims.get(server);
            helper.assertTrue(msg != null && data.count(a.getUUID(), false) == 2, "Limit nicht beachtet");
            // Fremde dürfen fremde Gebiete nicht freigeben.
            helper.assertTrue(Territory.act(b, Payloads.TerritoryAction.UNCLAIM, new long[]{c0}) == null && data.claim(Territory.dim(level), c0) != null,
                    "Fremder darf freigeben");
            Claims.Action claims = Claims.Action.BREAK;
            // The owner may break inside the claim and the stranger may not.
            helper.assertTrue(Territory.allowed(a, level, inside, claims)
                    && !Territory.allowed(b, level, inside, claims), "Schutz falsch");
            // Der Schutz greift tatsächlich vor dem Abbauen.
            BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, inside, Blocks.STONE.defaultBlockState(), b);
            // The break event handler must cancel b's break.
            Territory.onBreak(ev);
            helper.assertTrue(ev.isCanceled(), "Abbauen nicht verhindert");
            // Freunde sind erlaubt – bis der Besitzer das Recht ausschaltet.
            Claims.Profile profile = data.profile(a.getUUID());
            // Adding b as an ally allows breaking; setting BREAK to OWNER takes it away again.
            profile.allies.add(b.getUUID());
            helper.assertTrue(Territory.allowed(b, level, inside, claims), "Verbündeter darf nicht");
            profile.perms[claims.ordinal()] = Claims.OWNER;
            helper.assertTrue(!Territory.allowed(b, level, inside, claims), "Recht 'nur ich' ignoriert");
            // Asking to force load two chunks with a limit of 1 loads only c0.
            Territory.act(a, Payloads.TerritoryAction.FORCE, new long[]{c0, c1});
            helper.assertTrue(data.count(a.getUUID(), true) == 1 && level.getForcedChunks().contains(c0),
                    "Force-Load falsch");
            // Eine Belohnung erhöht das Limit.
            TerritoryReward reward = new TerritoryReward("tr", 3, 1);
            JsonElement json = Reward.CODEC.encodeStart(JsonOps.INSTANCE, reward).getOrThrow();
            // The territory reward must survive the reward codec unchanged.
            helper.assertTrue(Reward.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(reward), "Codec");
            // A bonus of 3 claims raises the limit from 2 to 5, so c2 can now be claimed and act
            // returns null.
            Territory.addBonus(server, a.getUUID(), reward.claims(), reward.forceLoads());
            helper.assertTrue(Territory.maxClaims(server, a.getUUID()) == 5 && Territory.act(a, Payloads.TerritoryAction.CLAIM, new long[]{c2}) == null,
                    "Bonus wirkt nicht");
            // b hat noch kein Recht, für a zu beanspruchen: der Versuch scheitert.
            long c3 = ChunkPos.asLong(here.x + 3, here.z);
            String aId = a.getUUID().toString();
            // The extra argument is the owner's UUID string; without rights b's attempt returns a
            // message and claims nothing.
            helper.assertTrue(Territory.act(b, Payloads.TerritoryAction.CLAIM, new long[]{c3}, aId) != null
                    && data.claim(Territory.dim(level), c3) == null, "Ohne Recht für andere beansprucht");
            // Mit dem Recht gehört das Feld dem Besitzer, nicht b.
            profile.allyRights.put(b.getUUID(), Claims.R_CLAIM | Claims.R_SETTINGS);
            // R_CLAIM and R_SETTINGS are bit flags combined with OR; with them b claims c3 for a.
            Territory.act(b, Payloads.TerritoryAction.CLAIM, new long[]{c3}, aId);
            Claims.Claim c3claim = data.claim(Territory.dim(level), c3);
            helper.assertTrue(c3claim != null && c3claim.owner.equals(a.getUUID()),
                    "Mit Recht nicht für den Besitzer beansprucht");
            // Ein Verbündeter mit Recht darf den Namen ändern.
            Territory.edit(b, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.NAME, 0, 0, "Castle", aId));
            // The settings right lets b rename a's territory.
            helper.assertTrue("Castle".equals(profile.territoryName), "Verbündeter mit Recht konnte Namen nicht ändern");
            // Betreten-Sound, Tonhöhe und Lautstärke (Prozentwerte rechnet der Server um).
            Territory.edit(b, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ENTER_SOUND, 0, 0, "minecraft:block.note_block.bell", aId));
            // Pitch and volume are sent as percentages: 150 becomes 1.5 and 40 becomes 0.4.
            Territory.edit(b, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ENTER_PITCH, 150, 0, "", aId));
            Territory.edit(b, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ENTER_VOLUME, 40, 0, "", aId));
            helper.assertTrue("minecraft:block.note_block.bell".equals(profile.enterSound)
                    && Math.abs(profile.enterPitch - 1.5f) < 0.01f && Math.abs(profile.enterVolume - 0.4f) < 0.01f,
                    "Betreten-Sound nicht gespeichert");
            // Die Verbündeten-Liste bleibt geschützt.
            Territory.edit(b, new Payloads.TerritoryEdit(Payloads.TerritoryEdit.ADD_ALLY, 0, 0, "velvevo-terr-b", aId));
            // Without an ally right, adding an ally changes nothing; the list keeps its single
            // entry, b.
            helper.assertTrue(profile.allies.size() == 1, "Ohne Recht Verbündete geändert");
            // Der Server-Standard greift, wenn Spieler die Rechte nicht selbst setzen dürfen.
            TerritoryConfig cfg = ServerSettings.territory;
            int oldCan = cfg.playerCan;
            int oldPerm = cfg.perms[claims.ordinal()];
            // Clearing CAN_PERMS makes the server's per-action defaults apply; BREAK set to
            // EVERYONE lets a stranger c break.
            cfg.playerCan &= ~TerritoryConfig.CAN_PERMS;
            cfg.perms[claims.ordinal()] = Claims.EVERYONE;
            ServerPlayer c = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-c"));
            boolean serverDefault = Territory.allowed(c, level, inside, claims);
            // Restored before asserting, so a failed assert does not leave the server default
            // changed.
            cfg.playerCan = oldCan;
            cfg.perms[claims.ordinal()] = oldPerm;
            helper.assertTrue(serverDefault, "Server-Standard nicht angewendet");
            // Ein Admin-Entwurf wirkt nicht sofort; "Verwerfen" löscht ihn.
            TerritoryConfig draft = cfg.copy();
            // The draft is a copy; the live limit stays 2 while the editor view shows 99.
            draft.claims = 99;
            ServerSettings.setDraftTerritory(server, draft);
            helper.assertTrue(ServerSettings.territory.claims == 2
                    && ServerSettings.territoryForEditor().claims == 99, "Entwurf wirkt sofort");
            ServerSettings.discardDraft(server);
            helper.assertTrue(ServerSettings.draftTerritory == null, "Verwerfen klappt nicht");
            // Chat-Nachrichten werden aus der eingestellten Vorlage gebaut.
            Component m = Territory.message(server,
                    "&6Hi {player} in {territory}", 0xFF0000, b, a.getUUID());
            // "&6" turns into the section-sign color code, {player} into b's name and {territory}
            // into "Castle", set earlier.
            helper.assertTrue(m.getString().equals("\u00a76Hi velvevo-terr-b in Castle"), "Nachricht falsch: " + m.getString());
            // Die Karte: der Zoom-Radius ist nach oben begrenzt, das Verschieben auf die Reichweite.
            helper.assertTrue(Territory.view(a, "", 20).getInt("R") == 20
                    && Territory.view(a, "", 99).getInt("R") == 24, "Zoom-Radius falsch");
            // A requested radius of 99 is capped at 24, while 20 is kept.
            int range = ServerSettings.territory.mapRange;
            CompoundTag far = Territory.view(a, "", 8, ChunkPos.asLong(here.x + 500, here.z));
            // Centering 500 chunks away with radius 8 clamps the centre to mapRange minus 8, so
            // the view stays in range.
            helper.assertTrue(far.getInt("CX") == here.x + range - 8,
                    "Verschieben nicht begrenzt: " + far.getInt("CX"));
            // Außerhalb der Reichweite lässt sich kein Feld beanspruchen.
            long tooFar = ChunkPos.asLong(here.x + range + 5, here.z);
            Territory.act(a, Payloads.TerritoryAction.CLAIM, new long[]{tooFar});
            // A chunk beyond mapRange cannot be claimed.
            helper.assertTrue(data.claim(Territory.dim(level), tooFar) == null, "Außerhalb der Reichweite beansprucht");
        } finally {
            // Releases a's claims; the assert after the block checks that the forced chunk is
            // released too.
            Territory.unclaimAll(server, a.getUUID());
            ServerSettings.territory.claims = oldClaims;
            ServerSettings.territory.forceLoads = oldForce;
            ServerSettings.territory.forceLoadOffline = oldOffline;
            ServerSettings.territory.enabled = oldOn;
        }
        helper.assertTrue(!level.getForcedChunks().contains(c0), "Chunk nach Freigabe noch geladen");
        helper.succeed();
    }

    /** Admin: complete all quests of a player and reset the player. */
    @GameTest(template = "empty")
    public static void adminCompleteAndReset(GameTestHelper helper) {
        // forceCompleteAll finishes a dependency chain without paying rewards and claimAll then
        // pays them. A full reset must clear progress, stages, the energy bank and the territory
        // profile.
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "velvevo-admin-test"));
        // Kette: q1 -> q2.
        Quest q1 = new Quest("admq0001", "A", "", ItemStack.EMPTY, 0.0, 0.0, List.of(),
                List.of(new CheckmarkTask("c1")), List.of(new XpReward("x", 5, false)));
        // q2 needs 64 diamonds the fake player never has, so only forced completion can finish it.
        Quest q2 = new Quest("admq0002", "B", "", ItemStack.EMPTY, 0.0, 0.0, List.of("admq0001"),
                List.of(new ItemTask("i1", new ItemStack(Items.DIAMOND), 64L, true, "")), List.of());
        Chapter chapter = new Chapter("admch", "Admin", ItemStack.EMPTY, List.of(q1, q2));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        try {
            // "Alle abschließen" schließt die Kette in einem Rutsch ab, ohne
            // Belohnungen auszuzahlen.
            int n = QuestEngine.forceCompleteAll(player, List.copyOf(chapter.quests));
            // Returns how many quests it completed, 2 here.
            helper.assertTrue(n == 2 && progress.isCompleted("admq0001") && progress.isCompleted("admq0002"),
                    "Nicht alle abgeschlossen");
            helper.assertTrue(!progress.isClaimed("admq0001"), "Belohnung sollte abholbar bleiben");
            QuestEngine.claimAll(player);
            helper.assertTrue(progress.isClaimed("admq0001"), "Alle abholen hat die Belohnung nicht abgeholt");
            // Zustand aufbauen, den die Rücksetzung wieder löschen muss.
            QuestEngine.setStage(player, "velvevo_admin_stage", true);
            progress.energyBank = 500L;
            Claims.get(server).profile(player.getUUID()).bonusClaims = 7;
            // Quest reset and territory reset are separate calls; both are needed for a full wipe.
            QuestEngine.resetEverything(server, player.getUUID());
            Territory.resetPlayer(server, player.getUUID());
            helper.assertTrue(!progress.isCompleted("admq0001") && progress.stages.isEmpty()
                    && progress.energyBank == 0L, "Fortschritt nicht zurückgesetzt");
            // profileIfPresent returning null shows the territory profile was deleted, not just
            // zeroed.
            helper.assertTrue(Claims.get(server).profileIfPresent(player.getUUID()) == null,
                    "Territorium nicht zurückgesetzt");
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Custom content: old files, codec round trip, restart detection, textures, effects. */
    @GameTest(template = "empty")
    public static void customContentExtras(GameTestHelper helper) {
        // Alte Dateien werden weiter gelesen.
        JsonOps ops = JsonOps.INSTANCE;
        // A file in the old shape: an item with only id, name and food, and a block with only id
        // and hardness.
        JsonElement old = JsonParser.parseString("{\"items\":[{\"id\":\"ruby\",\"name\":\"Ruby\",\"food\":2}],\"blocks\":[{\"id\":\"ruby_block\",\"hardness\":3}]}");
        ContentDefs defs = ContentDefs.CODEC.parse(ops, old).getOrThrow();
        ContentDefs.ItemDef ruby = defs.item("ruby");
        // Missing fields get defaults: type "basic" and no active use action.
        helper.assertTrue(ruby != null && "basic".equals(ruby.type()) && ruby.food() == 2 && !ruby.use().active(),
                "Altes Item falsch gelesen");
        ContentDefs.BlockDef block = defs.block("ruby_block");
        // Block defaults: shape "cube", no drop item and friction 0.6.
        helper.assertTrue(block != null && "cube".equals(block.shape())
                        && block.drops().item().isEmpty() && block.physics().friction() == 0.6f,
                "Alter Block falsch gelesen");
        // Neue Werte bleiben über Codec und Speichern erhalten.
        ContentDefs.ItemDef sword = new ContentDefs.ItemDef("ruby_sword", "Ruby Sword",
                "minecraft:item/iron_sword", 1, "rare", false, List.of(), 0, 0.6f, false, 0,
                false, "sword", new ContentDefs.ToolStats("diamond", 900, 8.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of("minecraft:poison*2"), 4),
                ContentDefs.ArmorStats.DEFAULT, ContentDefs.UseAction.NONE, ContentDefs.ThrowStats.DEFAULT);
        ContentDefs.BlockDef stairs = new ContentDefs.BlockDef("ruby_stairs", "Ruby Stairs",
                "minecraft:block/stone", "", "", 2f, 6f, "pickaxe", "iron", true, 0, "stone",
                false, false, List.of(), "stairs", new ContentDefs.Physics(0.98f, 1f, 1f, true, 1f, 0, false, true),
                new ContentDefs.Drops("velvevo:ruby", 1, 3, 2, 5, true, true));
        // withItem and withBlock each return a new ContentDefs built from EMPTY.
        ContentDefs both = ContentDefs.EMPTY.withItem(sword).withBlock(stairs);
        JsonElement json = ContentDefs.CODEC.encodeStart(ops, both).getOrThrow();
        ContentDefs back = ContentDefs.CODEC.parse(ops, json).getOrThrow();
        helper.assertTrue(back.equals(both), "Neue Werte gehen beim Speichern verloren");
        // Neustart-Erkennung: nur was das Spiel neu anlegen muss zaehlt; Effekte
        // nicht, Werkzeugwerte schon.
        ContentDefs.ItemDef stronger = new ContentDefs.ItemDef(sword.id(), sword.name(), sword.texture(),
                1, "rare", false, List.of(), 0, 0.6f, false, 0, false, "sword",
                new ContentDefs.ToolStats("diamond", 900, 12.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of(), 4),
                sword.armor(), sword.use(), sword.thrown());
        ContentDefs.ItemDef otherEffects = new ContentDefs.ItemDef(sword.id(), sword.name(), sword.texture(),
                1, "rare", false, List.of(), 0, 0.6f, false, 0, false, "sword",
                new ContentDefs.ToolStats("diamond", 900, 8.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of("minecraft:wither"), 9),
                sword.armor(), sword.use(), sword.thrown());
        // registrationKey covers what needs re-registering. Attack damage 8 to 12 changes the key,
        // while different effects and a different last tool value do not.
        helper.assertTrue(!stronger.registrationKey().equals(sword.registrationKey())
                        && otherEffects.registrationKey().equals(sword.registrationKey()),
                "Neustart-Erkennung falsch");
        // Eigene Texturen: eine Datei ablegen, die Liste bestaetigt sie, und
        // Loeschen entfernt sie wieder.
        try {
            // A blank 16x16 ARGB image written as PNG gives valid image bytes for saveTexture.
            BufferedImage img = new BufferedImage(16, 16,
                    BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            helper.assertTrue(CustomContent.saveTexture("velvevo_test_tex", out.toByteArray()), "Textur nicht gespeichert");
        } catch (IOException e) {
            // ImageIO.write declares IOException, which is rethrown unchecked to fail the test.
            throw new RuntimeException(e);
        }
        helper.assertTrue(CustomContent.customTextures().contains("velvevo_test_tex"), "Textur fehlt in der Liste");
        // deleteTexture returns true and the name leaves the list.
        helper.assertTrue(CustomContent.deleteTexture("velvevo_test_tex")
                && !CustomContent.customTextures().contains("velvevo_test_tex"), "Textur nicht gelöscht");
        // Die Stufe im Effekt-Code zählt ab 1, der Verstärker ab 0.
        ContentEffects.Effect parsed = ContentEffects.parse("minecraft:speed*3");
        // "*3" is level 3, stored as amplifier 2.
        helper.assertTrue(parsed != null && parsed.amplifier() == 2, "Effekt-Stufe falsch");
        helper.succeed();
    }

    /**
     * The admin check finds a dependency cycle, a blocked quest, a missing quest and
     * loot box and a never-granted stage, without a false alarm on a sound quest;
     * actions, statistics and the player list also work for an offline player.
     * Runs on the draft book.
     */
    @GameTest(template = "empty")
    public static void adminPanel(GameTestHelper helper) {
        // Runs the admin check on the draft book with five test quests and a chapter that needs a
        // stage nothing grants. It then uses admin actions, statistics and the player list for a
        // UUID that has never joined.
        MinecraftServer server = helper.getLevel().getServer();
        QuestBook draft = QuestEngine.draft();
        // A and B depend on each other, forming a cycle.
        Quest a = new Quest("admA0001", "Alpha", "", ItemStack.EMPTY, 0, 0, List.of("admB0001"),
                List.of(new CheckmarkTask("t")), List.of());
        Quest b = new Quest("admB0001", "Beta", "", ItemStack.EMPTY, 0, 0, List.of("admA0001"),
                List.of(new CheckmarkTask("t")), List.of());
        // C depends on a quest id that does not exist and rewards a treasure "nope" that is not
        // defined.
        Quest c = new Quest("admC0001", "Gamma", "", ItemStack.EMPTY, 0, 0, List.of("gone0000"),
                List.of(new CheckmarkTask("t")), List.of(new TreasureReward("r", "nope", 1, true)));
        // D depends on A, which sits in the cycle, so D can never unlock.
        Quest d = new Quest("admD0001", "Delta", "", ItemStack.EMPTY, 0, 0, List.of("admA0001"),
                List.of(new CheckmarkTask("t")), List.of());
        // E has no dependencies and must raise no severity-0 issue.
        Quest e = new Quest("admE0001", "Easy", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("t")), List.of());
        Chapter chapter = new Chapter("admch001", "Admin test", ItemStack.EMPTY, List.of(a, b, c, d, e));
        chapter.requires.add("stage:velvevo_never_given_stage");
        draft.chapters.add(chapter);
        draft.reindex();
        UUID offline = UUID.randomUUID(); // never joined the server
        try {
            List<AdminPanel.Issue> issues = AdminPanel.check(server);
            // has matches an issue by its key and target quest id.
            java.util.function.BiPredicate<String, String> has = (key, quest) -> issues.stream()
                    .anyMatch(i -> i.key().equals(key) && i.targetId().equals(quest));
            helper.assertTrue(has.test("cycle", "admA0001") && has.test("cycle", "admB0001"), "Kreis nicht erkannt");
            helper.assertTrue(has.test("blocked", "admD0001"), "Blockierte Quest nicht erkannt");
            helper.assertTrue(has.test("missing_dep", "admC0001")
                    && has.test("missing_treasure", "admC0001"), "Fehlende Quest/Loot-Box nicht erkannt");
            // The stage issue names the stage as its first argument.
            helper.assertTrue(issues.stream().anyMatch(i -> i.key().equals("stage_never_granted")
                    && i.args().getFirst().equals("velvevo_never_given_stage")), "Nie vergebene Stage nicht erkannt");
            // Only severity-0 issues on E count as a false alarm here.
            helper.assertTrue(issues.stream().noneMatch(i -> i.targetId().equals("admE0001") && i.severity() == 0),
                    "Fehlalarm");

            AdminPanel.action(server, offline, "complete", "admE0001");
            AdminPanel.action(server, offline, "stage_add", "velvevo_admin_stage");
            // Fetches the offline player's progress by UUID; the same object is checked after
            // reset_all.
            PlayerProgress progress = QuestEngine.progress(server, offline);
            helper.assertTrue(progress.isCompleted("admE0001") && progress.stages.contains("velvevo_admin_stage"),
                    "Aktion für Offline-Spieler fehlgeschlagen");

            var stats = AdminPanel.stats(server);
            boolean counted = false;
            // Statistics come as NBT: a Chapters list whose entries hold Id and a Quests list with
            // Id and Done.
            for (var ct : stats.getList("Chapters", Tag.TAG_COMPOUND)) {
                var chap = (CompoundTag) ct;
                if (!chap.getString("Id").equals("admch001")) continue;
                for (var qt : chap.getList("Quests", Tag.TAG_COMPOUND)) {
                    var q = (CompoundTag) qt;
                    if (q.getString("Id").equals("admE0001") && q.getInt("Done") >= 1) counted = true;
                }
            }
            helper.assertTrue(counted, "Statistik zählt den abgeschlossenen Quest nicht");
            boolean listed = false;
            for (var pt : AdminPanel.players(server).getList("Players", Tag.TAG_COMPOUND))
                if (((CompoundTag) pt).getString("Id").equals(offline.toString())) listed = true;
            helper.assertTrue(listed, "Spieler fehlt in der Liste");

            // reset_all must clear completion and stages of the offline player.
            AdminPanel.action(server, offline, "reset_all", "");
            helper.assertTrue(!progress.isCompleted("admE0001") && progress.stages.isEmpty(),
                    "Zurücksetzen fehlgeschlagen");
        } finally {
            draft.chapters.remove(chapter);
            draft.reindex();
        }
        helper.succeed();
    }

    /**
     * Travel and use-item tasks: the codec keeps the travel task, distance stats are
     * counted per mode with leftover centimetres carried over, and item-use stats
     * count only the configured item.
     */
    @GameTest(template = "empty")
    public static void travelAndUseTasks(GameTestHelper helper) {
        // Distances arrive as stat events in centimetres and turn into whole blocks on
        // flushTravel.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-travel-test"));
        TravelTask walk = new TravelTask("tv_walk", "walk", 5L);
        TravelTask boat = new TravelTask("tv_boat", "boat", 3L);
        TravelTask any = new TravelTask("tv_any", "any", 8L);
        UseItemTask pearl = new UseItemTask("tu_pearl", new ItemStack(Items.ENDER_PEARL), 2L, "");
        Quest quest = new Quest("travelq1", "Travel", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(walk, boat, any, pearl), List.of(), TimeCondition.ALWAYS, Map.of(), Map.of());
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow();
        // Index 1 is the boat task; the pattern checks the type, mode and distance.
        helper.assertTrue(Quest.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().tasks().get(1) instanceof TravelTask tt
                && tt.mode().equals("boat") && tt.distance() == 3L, "Codec verliert Strecken-Aufgabe");

        Chapter chapter = new Chapter("travelch", "Travel test", ItemStack.EMPTY, List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        StatType<ResourceLocation> stats = Stats.CUSTOM;
        try {
            // sprinting counts as walking; 350 cm → 3 blocks, 50 cm left over
            QuestEngine.onStat(player, stats.get(Stats.SPRINT_ONE_CM), 350);
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_walk") == 3L,
                    "Sprinten zählt nicht zu Fuß: " + progress.taskProgress("travelq1", "tv_walk"));
            helper.assertTrue(progress.taskProgress("travelq1", "tv_boat") == 0L, "Sprinten zählt als Boot");
            // 150 more cm plus the 50 left over make 200 cm, two more blocks: 3 + 2 = 5.
            QuestEngine.onStat(player, stats.get(Stats.WALK_ONE_CM), 150);
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_walk") == 5L, "Rest-Zentimeter gehen verloren");

            QuestEngine.onStat(player, stats.get(Stats.BOAT_ONE_CM), 300);
            // Walk 5 plus boat 3 already make 8; the fall and fly distances must not push the any
            // task past 8.
            QuestEngine.onStat(player, stats.get(Stats.FALL_ONE_CM), 5000);
            QuestEngine.onStat(player, stats.get(Stats.FLY_ONE_CM), 5000);
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_boat") == 3L, "Boot zählt nicht");
            helper.assertTrue(progress.taskProgress("travelq1", "tv_any") == 8L,
                    "Beliebig falsch: " + progress.taskProgress("travelq1", "tv_any"));

            // ITEM_USED is keyed by item, so snowball stats must not count for the ender pearl
            // task.
            QuestEngine.onStat(player, Stats.ITEM_USED.get(Items.SNOWBALL), 1);
            helper.assertTrue(progress.taskProgress("travelq1", "tu_pearl") == 0L, "Falsches Item gezählt");
            QuestEngine.onStat(player, Stats.ITEM_USED.get(Items.ENDER_PEARL), 1);
            // Two pearl uses meet the target of 2 and complete the quest, the other tasks being
            // done.
            QuestEngine.onStat(player, Stats.ITEM_USED.get(Items.ENDER_PEARL), 1);
            helper.assertTrue(progress.isCompleted("travelq1"), "Quest nicht abgeschlossen");
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Recipe placeholders are checked for every recipe serializer in the game: for
     * each list of the serialized form, emptying the list must be fillable with
     * placeholders, and removing its last entry must leave a valid recipe or one
     * that placeholders can fill.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void recipePlaceholdersAllTypes(GameTestHelper helper) {
        // Spot-checks placeholder handling on up to two recipes per serializer. Each list in the
        // serialized form is emptied, and separately shortened by one, and the result must be made
        // valid again.
        MinecraftServer server = helper.getLevel().getServer();
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        java.util.Map<String, Integer> perType = new java.util.HashMap<>();
        java.util.List<String> failures = new java.util.ArrayList<>();
        java.util.Set<String> types = new java.util.TreeSet<>();
        int checked = 0;
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            ResourceLocation serId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer());
            // Recipes whose type or serializer has no registry key are skipped.
            if (typeId == null || serId == null) continue;
            String key = serId.toString();
            // merge returns the new count, so every recipe after the second of a serializer is
            // skipped.
            if (perType.merge(key, 1, Integer::sum) > 2) continue; // spot check per serializer
            JsonElement enc;
            // a crashing third-party codec must not abort the loop over other mods' recipes
            try {
                // result() gives empty on an encode error instead of throwing.
                var r = Recipe.CODEC.encodeStart(ops, holder.value()).result();
                if (r.isEmpty() || !r.get().isJsonObject()) continue;
                enc = r.get();
            } catch (Throwable t) { continue; }
            types.add(key);
            JsonObject original = enc.getAsJsonObject();
            // enumerate the list paths once (per-leaf paths collapse to their list)
            RecipeForm probe = new RecipeForm(original.deepCopy());
            java.util.Set<List<Object>> lists = new java.util.LinkedHashSet<>();
            // A leaf inside a list has the list's path as its own path minus the last index.
            for (RecipeForm.Leaf leaf : probe.leaves())
                if (leaf.inList() && leaf.path().size() >= 2)
                    lists.add(new ArrayList<>(leaf.path().subList(0, leaf.path().size() - 1)));
            // SLOTS rows are lists too and are added by their path; the LinkedHashSet keeps order
            // and drops duplicates.
            for (RecipeForm.Row row : probe.rows)
                if (row.kind() == RecipeForm.Kind.SLOTS) lists.add(row.path());
            for (List<Object> list : lists) {
                // Paths that are not arrays, or are already empty, have nothing to remove.
                if (!(probe.get(list) instanceof JsonArray arr) || arr.isEmpty()) continue;
                checked++;
                // drain the whole list from the end
                RecipeForm form = new RecipeForm(original.deepCopy());
                // Memory gets the original JSON and is told of each removal before it happens.
                RecipePlaceholders.Memory mem = new RecipePlaceholders.Memory(original);
                int n = arr.size();
                // Removing from the end keeps the remaining indices valid.
                for (int i = n - 1; i >= 0; i--) {
                    List<Object> p = new ArrayList<>(list);
                    p.add(i);
                    mem.onRemove(form, p);
                    form.remove(p);
                }
                // fill is tried with the flag false and then true; a result from either passes.
                boolean ok = RecipePlaceholders.fill(form, mem, false, ops).isPresent()
                        || RecipePlaceholders.fill(form, mem, true, ops).isPresent();
                if (!ok) failures.add(key + " " + holder.id() + " empty " + list);

                // remove only the last entry: the recipe must stay valid or be fillable
                if (n >= 1) {
                    // A separate copy and memory, so this case does not see the full drain above.
                    RecipeForm f2 = new RecipeForm(original.deepCopy());
                    RecipePlaceholders.Memory m2 = new RecipePlaceholders.Memory(original);
                    List<Object> p = new ArrayList<>(list);
                    p.add(n - 1);
                    m2.onRemove(f2, p);
                    f2.remove(p);
                    boolean valid;
                    try {
                        // The shortened JSON is parsed as a recipe; only when that fails must fill
                        // with true succeed.
                        valid = Recipe.CODEC.parse(ops, f2.json).result().isPresent();
                    } catch (Throwable t) {
                        valid = false; // a parse crash in a mod recipe counts as invalid
                    }
                    if (!valid && RecipePlaceholders.fill(f2, m2, true, ops).isEmpty())
                        failures.add(key + " " + holder.id() + " remove-one " + list);
                }
            }
        }
        Velvevo.LOGGER.info("Placeholder check: {} recipe types, {} lists checked, {} failures",
                types.size(), checked, failures.size());
        Velvevo.LOGGER.info("Placeholder types: {}", types);
        for (String f : failures) Velvevo.LOGGER.warn("Placeholder failure: {}", f);
        // The message names the first failure; all of them are in the log.
        helper.assertTrue(failures.isEmpty(), failures.size()
                + " Rezept-Listen ohne leere Slots, z. B. " + (failures.isEmpty() ? "" : failures.getFirst()));
        helper.succeed();
    }

    /**
     * Stress task: the codecs keep the task and the SU reward, the open task can be
     * found and bound, three stress ticks complete it, and with Create present the
     * stress port block has its block entity.
     */
    @GameTest(template = "empty")
    public static void createStressTask(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-stress-test"));
        // The last value 3 matches the three onStress calls that complete the task below.
        StressTask task = new StressTask("st1", 512, 32, 3);
        JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, task).getOrThrow();
        Task back = Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        helper.assertTrue(back.equals(task), "Codec verliert SU-Aufgabe");

        Quest quest = new Quest("stressq1", "Stress", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(task), List.of());
        Chapter chapter = new Chapter("stressch", "Stress test", ItemStack.EMPTY, List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        try {
            // stressTargets lists open stress tasks; the first must be this one, with 512 SU.
            List<QuestEngine.StressTarget> targets = QuestEngine.stressTargets(player);
            QuestEngine.StressTarget target = targets.isEmpty() ? null : targets.getFirst();
            helper.assertTrue(target != null && target.task().su() == 512, "Offene SU-Aufgabe nicht gefunden");
            helper.assertTrue(QuestEngine.stressTarget(player, "stressq1", "st1") != null,
                    "Bindung an SU-Aufgabe nicht möglich");

            // the reward amount is SU times duration
            StressReward reward = new StressReward("sr", 256, 600);
            JsonElement rj = Reward.CODEC.encodeStart(JsonOps.INSTANCE, reward).getOrThrow();
            // 256 SU for 600 gives an amount of 153600.
            helper.assertTrue(Reward.CODEC.parse(JsonOps.INSTANCE, rj).getOrThrow().equals(reward)
                    && reward.amount() == 256L * 600, "SU-Belohnung falsch");
            // Each onStress call counts one second for the bound task.
            for (int i = 0; i < 3; i++) QuestEngine.onStress(player, "stressq1", "st1");
            helper.assertTrue(QuestEngine.progress(player).isCompleted("stressq1"), "SU-Aufgabe nach 3 Sekunden nicht erledigt");
            // A completed stress task no longer appears among the targets.
            helper.assertTrue(QuestEngine.stressTargets(player).isEmpty(), "Erledigte SU-Aufgabe noch offen");

            if (dev.velvevo.compat.Compat.create()) {
                BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
                // Looked up by id and checked by simple class name, so this code does not
                // reference the Create-dependent classes.
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("velvevo", "stress_port"));
                level.setBlockAndUpdate(pos, block.defaultBlockState());
                BlockEntity be = level.getBlockEntity(pos);
                helper.assertTrue(be != null && be.getClass().getSimpleName().equals("StressPortBlockEntity"),
                        "Stress-Port ohne Block-Entity");
            }
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * The quest book in the inventory follows the progress: tier 0 when new, 50 %
     * and tier 5 at half of the quests, tier 10 and shimmer when all are done.
     */
    @GameTest(template = "empty")
    public static void questBookEvolves(GameTestHelper helper) {
        // Replaces the whole live chapter list with one chapter of two quests, so the percentage
        // is exact, then restores the saved list.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-book-test"));
        Quest q1 = new Quest("bookq001", "A", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("c1")), List.of());
        Quest q2 = new Quest("bookq002", "B", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("c2")), List.of());
        Chapter chapter = new Chapter("bookch", "Book test", ItemStack.EMPTY, List.of(q1, q2));
        QuestBook book = QuestEngine.book();
        // A copy, because the original list is cleared next.
        var saved = new java.util.ArrayList<>(book.chapters);
        book.chapters.clear();
        book.chapters.add(chapter);
        book.reindex();
        try {
            ItemStack questBook = new ItemStack(ModItems.QUEST_BOOK.get());
            // The stack object placed in slot 0 is the one updateQuestBooks changes, so it can be
            // checked through the local variable.
            player.getInventory().setItem(0, questBook);
            // nothing done yet
            QuestEngine.updateQuestBooks(player);
            // With nothing done, the tier is 0.
            helper.assertTrue(ModItems.QuestBookItem.tier(questBook) == 0, "Neues Buch nicht Stufe 0");
            // one of two quests done
            QuestEngine.progress(player).completed.add("bookq001");
            QuestEngine.updateQuestBooks(player);
            // Adding straight to the completed set skips tasks and rewards; 1 of 2 is 50 % and
            // tier 5, so the tier is the percentage divided by 10.
            helper.assertTrue(ModItems.QuestBookItem.progress(questBook) == 50
                    && ModItems.QuestBookItem.tier(questBook) == 5, "50 % nicht im Buch: " + ModItems.QuestBookItem.progress(questBook));
            // all quests done: highest tier plus shimmer
            QuestEngine.progress(player).completed.add("bookq002");
            QuestEngine.updateQuestBooks(player);
            // At 100 % the tier is 10 and isFoil adds the shimmer.
            helper.assertTrue(ModItems.QuestBookItem.tier(questBook) == 10 && questBook.getItem().isFoil(questBook),
                    "100 % ohne höchste Stufe/Schimmer");
        } finally {
            // Clears the test chapter, puts the saved chapters back and reindexes.
            book.chapters.clear();
            book.chapters.addAll(saved);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Der „Stimmt wirklich?"-Check der Admin-UI, gegen die ECHTE Welt: ein
     * Befehlsblock ist nirgends craftbar, ein Rezept für Holzbretter existiert.
     */
    @GameTest(template = "empty")
    public static void progressionCheckImpossibleTasks(GameTestHelper helper) {
        // Adds three draft quests: craft a command block, craft oak planks, and one with an
        // unknown block and dimension; then runs the admin check.
        var server = helper.getLevel().getServer();
        CraftTask egg = new CraftTask("ct1",
                new ItemStack(Items.COMMAND_BLOCK), 1, "");
        CraftTask planks = new CraftTask("ct2",
                new ItemStack(Items.OAK_PLANKS), 1, "");
        // The "nomod" namespace has no entries, so neither the block nor the dimension resolves.
        MineTask badBlock = new MineTask("mt1", "nomod:nothing", 1);
        DimensionTask badDim = new DimensionTask("dt1",
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomod", "void"));
        Quest q1 = new Quest("chkq0001", "Egg", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(egg), java.util.List.of());
        Quest q2 = new Quest("chkq0002", "Planks", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(planks), java.util.List.of());
        Quest q3 = new Quest("chkq0003", "Broken", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(badBlock, badDim), java.util.List.of());
        Chapter chapter = new Chapter("chkch", "Check test",
                ItemStack.EMPTY, java.util.List.of(q1, q2, q3));
        QuestBook book = QuestEngine.draft();
        book.chapters.add(chapter);
        book.reindex();
        try {
            java.util.List<AdminPanel.Issue> issues = AdminPanel.check(server);
            java.util.function.BiPredicate<String, String> has = (key, quest) ->
                    issues.stream().anyMatch(i -> i.key().equals(key) && i.targetId().equals(quest));
            // A command block has no recipe, so the craft task is flagged.
            helper.assertTrue(has.test("craft_no_recipe", "chkq0001"),
                    "Befehlsblock ohne Rezept nicht erkannt");
            // Oak planks have a crafting recipe, so neither craft issue may be raised.
            helper.assertTrue(!has.test("craft_no_recipe", "chkq0002")
                            && !has.test("craft_other_machine", "chkq0002"),
                    "Holzbretter fälschlich als unmöglich gemeldet");
            helper.assertTrue(has.test("unknown_block", "chkq0003")
                            && has.test("unknown_dimension", "chkq0003"),
                    "Unbekannter Block/Dimension nicht erkannt");
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Scan-Aufgabe: natürliche vs. gesetzte Blöcke, Eier, Codec-Roundtrip. */
    @GameTest(template = "empty")
    public static void scanTask(GameTestHelper helper) {
        // Scans blocks and entities for a quest with a stone scan and a cow scan, covering
        // natural, placed, repeated and spawn-egg cases.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-scan-test"));
        // The first number is the count: two stones and one cow complete the quest.
        ScanTask blockTask = new ScanTask("sb", "block", "minecraft:stone", 2, 2, true);
        ScanTask mobTask = new ScanTask("sm", "entity", "minecraft:cow", 1, 2, true);

        // Codec-Roundtrip.
        JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, blockTask).getOrThrow();
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(blockTask),
                "Codec verliert Scan-Aufgabe");

        Quest quest = new Quest("scanq001", "Scan", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(blockTask, mobTask), java.util.List.of());
        Chapter chapter = new Chapter("scanch", "Scan test", ItemStack.EMPTY, java.util.List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        try {
            BlockPos p1 = helper.absolutePos(new BlockPos(0, 1, 0));
            BlockPos p2 = helper.absolutePos(new BlockPos(1, 1, 0));
            BlockPos p3 = helper.absolutePos(new BlockPos(2, 1, 0));
            BlockState stone = Blocks.STONE.defaultBlockState();
            // setBlockAndUpdate does not mark blocks as placed; only p2 is marked below.
            for (BlockPos p : java.util.List.of(p1, p2, p3)) level.setBlockAndUpdate(p, stone);
            // p2 wird als gesetzter Block markiert (simuliert Spielerplatzierung).
            ScanEngine.markPlaced(level, p2, true);

            // A null entity plus a state means a block scan; scanning the same block again returns
            // ALREADY.
            helper.assertTrue(ScanEngine.scan(player, null, stone, p1) == ScanEngine.Result.OK,
                    "Natürlicher Block zählt nicht");
            helper.assertTrue(ScanEngine.scan(player, null, stone, p1) == ScanEngine.Result.ALREADY,
                    "Gleicher Block zählt doppelt");
            // The placed mark makes the scan return PLACED without counting.
            helper.assertTrue(ScanEngine.scan(player, null, stone, p2) == ScanEngine.Result.PLACED,
                    "Gesetzter Block zählt");
            // The second natural stone brings the block task to 2.
            helper.assertTrue(ScanEngine.scan(player, null, stone, p3) == ScanEngine.Result.OK,
                    "Zweiter natürlicher Block zählt nicht");
            helper.assertTrue(QuestEngine.progress(player).taskProgress("scanq001", "sb") == 2,
                    "Block-Scans falsch gezählt");

            // Spawn-Ei (markierte Kuh) zählt NICHT; wilde Kuh zählt.
            Cow eggCow = EntityType.COW.create(level);
            // This persistent data flag marks the cow as unnatural, and the scan returns UNNATURAL
            // for it.
            eggCow.getPersistentData().putBoolean("velvevo_unnatural", true);
            Cow wildCow = EntityType.COW.create(level);
            // Entity scans pass a null state; p1 is only reused as a position.
            helper.assertTrue(ScanEngine.scan(player, eggCow, null, p1) == ScanEngine.Result.UNNATURAL,
                    "Spawn-Ei-Kuh zählt");
            helper.assertTrue(ScanEngine.scan(player, wildCow, null, p1) == ScanEngine.Result.OK,
                    "Wilde Kuh zählt nicht");
            // One wild cow completes the cow task and with it the quest.
            helper.assertTrue(QuestEngine.progress(player).isCompleted("scanq001"),
                    "Scan-Quest nicht abgeschlossen");
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Spieler-Regeln DIREKT gegen die echten Durchsetzungs-Pfade: Sperrgrund,
     * Ausrüstungs-Slot, Werfer-Rüstungswahl und bereits angezogene Rüstung.
     */
    @GameTest(template = "empty")
    public static void itemRules(GameTestHelper helper) {
        // Disables iron_helmet and locks bread behind a stage, then checks the block reason, the
        // armor slot, dispenser armor selection and checkArmor.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-item-test"));
        dev.velvevo.recipe.IdRuleSet rules = dev.velvevo.recipe.IdRuleSet.ITEMS;
        net.minecraft.resources.ResourceLocation helmet =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("iron_helmet");
        net.minecraft.resources.ResourceLocation bread =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("bread");
        rules.disabled.add(helmet);
        rules.locked.put(bread, "stage:velvevo_test_bread");
        try {
            // A non-null reason means the item is blocked.
            helper.assertTrue(dev.velvevo.recipe.ItemRules.blockedReason(player, new ItemStack(Items.IRON_HELMET)) != null,
                    "Deaktivierter Helm nicht blockiert");
            helper.assertTrue(dev.velvevo.recipe.ItemRules.blockedReason(player, new ItemStack(Items.BREAD)) != null,
                    "Gesperrtes Brot nicht blockiert");
            helper.assertTrue(dev.velvevo.recipe.ItemRules.blockedReason(player, new ItemStack(Items.APPLE)) == null,
                    "Apfel fälschlich blockiert");
            // Mit Stage wieder freigegeben.
            dev.velvevo.progress.PlayerProgress progress = dev.velvevo.quest.QuestEngine.progress(player);
            // The lock value carries a "stage:" prefix, but the player's stage set holds the bare
            // name; adding "velvevo_test_bread" is what clears the "stage:velvevo_test_bread" lock.
            progress.stages.add("velvevo_test_bread");
            // With the bare stage name in the set, the bread lock no longer applies.
            helper.assertTrue(dev.velvevo.recipe.ItemRules.blockedReason(player, new ItemStack(Items.BREAD)) == null,
                    "Brot trotz Stage blockiert");
            // Rüstungsslot: Helm-Slot (Index 5) nimmt den gesperrten Helm nicht an.
            net.minecraft.world.inventory.Slot headSlot = player.inventoryMenu.getSlot(5);
            // Slot 5 of the player's inventory menu is the head armor slot.
            helper.assertTrue(!headSlot.mayPlace(new ItemStack(Items.IRON_HELMET)),
                    "Rüstungsslot nimmt deaktivierten Helm an");
            helper.assertTrue(headSlot.mayPlace(new ItemStack(Items.LEATHER_HELMET)),
                    "Rüstungsslot lehnt erlaubten Helm ab");
            // Werfer-Auswahl: der deaktivierte Helm wird nicht angezogen.
            net.minecraft.world.entity.EntitySelector.MobCanWearArmorEntitySelector pickup =
                    new net.minecraft.world.entity.EntitySelector.MobCanWearArmorEntitySelector(
                            new ItemStack(Items.IRON_HELMET));
            // This selector is the game's check for whether a dispensed armor item can be put on
            // an entity; it must reject the player for the disabled helmet.
            helper.assertTrue(!pickup.test(player),
                    "Werfer zieht deaktivierten Helm an");
            // Trägt ihn schon: checkArmor nimmt ihn ab und legt ihn ins Inventar.
            player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new ItemStack(Items.IRON_HELMET));
            // checkArmor moves a disabled piece from its slot into the inventory, as the two
            // asserts check.
            dev.velvevo.recipe.ItemRules.checkArmor(player);
            helper.assertTrue(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty(),
                    "Deaktivierter Helm bleibt angezogen");
            helper.assertTrue(player.getInventory().countItem(Items.IRON_HELMET) == 1,
                    "Helm nicht zurück ins Inventar");
        } finally {
            rules.disabled.remove(helmet);
            rules.locked.remove(bread);
        }
        helper.succeed();
    }

    /** Item-Bedingungen: kaputt/verzaubert/bestimmte Verzauberung/Name. */
    @GameTest(template = "empty")
    public static void itemConditions(GameTestHelper helper) {
        // Verzauberungen über die Registry der Testwelt holen.
        HolderLookup.RegistryLookup<net.minecraft.world.item.enchantment.Enchantment> reg =
                helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The sharpness holder from the level registry is needed to enchant stacks.
        Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> sharp =
                reg.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SHARPNESS);

        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        ItemStack damaged = sword.copy();
        // Half of max damage; a 100 % durability condition must reject it.
        damaged.setDamageValue(sword.getMaxDamage() / 2);
        ItemStack sharp3 = sword.copy();
        sharp3.enchant(sharp, 3);

        // The asserts read the arguments as minimum durability percent, enchantment mode, required
        // enchantment levels and name.
        dev.velvevo.quest.task.ItemConditions full = new dev.velvevo.quest.task.ItemConditions(
                100, "any", java.util.Map.of(), "");
        helper.assertTrue(full.matches(sword) && !full.matches(damaged),
                "Haltbarkeit 100% falsch geprüft");

        dev.velvevo.quest.task.ItemConditions enchanted = new dev.velvevo.quest.task.ItemConditions(
                0, "enchanted", java.util.Map.of(), "");
        // "enchanted" accepts any enchantment; the plain sword has none.
        helper.assertTrue(enchanted.matches(sharp3) && !enchanted.matches(sword),
                "'verzaubert' falsch geprüft");
        dev.velvevo.quest.task.ItemConditions plain = new dev.velvevo.quest.task.ItemConditions(
                0, "plain", java.util.Map.of(), "");
        helper.assertTrue(plain.matches(sword) && !plain.matches(sharp3),
                "'unverzaubert' falsch geprüft");

        dev.velvevo.quest.task.ItemConditions spec = new dev.velvevo.quest.task.ItemConditions(
                0, "specific", java.util.Map.of("minecraft:sharpness", 3), "");
        dev.velvevo.quest.task.ItemConditions spec4 = new dev.velvevo.quest.task.ItemConditions(
                0, "specific", java.util.Map.of("minecraft:sharpness", 4), "");
        // Sharpness 3 meets a requirement of 3 but not of 4.
        helper.assertTrue(spec.matches(sharp3) && !spec.matches(sword)
                        && !spec4.matches(sharp3),
                "Bestimmte Verzauberung falsch geprüft");

        dev.velvevo.quest.task.ItemConditions named = new dev.velvevo.quest.task.ItemConditions(
                0, "any", java.util.Map.of(), "Excalibur");
        ItemStack renamed = sword.copy();
        renamed.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("Excalibur"));
        // The custom name "Excalibur" matches; the plain sword's default name does not.
        helper.assertTrue(named.matches(renamed) && !named.matches(sword),
                "Name falsch geprüft");

        // ItemTask mit Bedingungen + Codec-Roundtrip.
        dev.velvevo.quest.task.ItemTask task = new dev.velvevo.quest.task.ItemTask(
                "t", sword, 1, false, "", spec);
        // The last constructor argument attaches the conditions to the task.
        helper.assertTrue(task.matches(sharp3) && !task.matches(sword),
                "ItemTask ignoriert Bedingungen");
        var ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // ItemTask.CODEC is a MapCodec, so codec() turns it into a plain codec for encode and
        // parse.
        JsonElement json = dev.velvevo.quest.task.ItemTask.CODEC.codec()
                .encodeStart(ops, task).getOrThrow();
        dev.velvevo.quest.task.ItemTask back = dev.velvevo.quest.task.ItemTask.CODEC.codec()
                .parse(ops, json).getOrThrow();
        helper.assertTrue(back.conditions().equals(spec),
                "Bedingungen gehen beim Speichern verloren");
        helper.succeed();
    }

    /**
     * Flüssigkeits-Ports: verbrauchen, an den Nachbarport durchleiten,
     * Aufgaben-Fortschritt per Tag und Ausgabe aus der Bank — gegen die echten
     * Capabilities, Fake-Spieler mit echtem Eimer, echtem Quest-Abschluss.
     */
    @GameTest(template = "empty")
    public static void fluidPort(GameTestHelper helper) {
        // Binds three fluid ports to consuming, pass-through and tag-based tasks. It checks fills,
        // buckets, progress counting, the fluid reward bank and output mode through NeoForge's
        // fluid capability.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-fluid-test"));

        // The fields used are fluid id, tag, amount and consume; ft3 names the water tag instead
        // of a fluid.
        FluidTask consume = new FluidTask("ft1", "minecraft:lava", "", 3000, true);
        FluidTask pass = new FluidTask("ft2", "minecraft:lava", "", 1000, false);
        FluidTask tagged = new FluidTask("ft3", "", "minecraft:water", 500, true);

        // Drei eigene Test-Quests, die je EINE Portaufgabe nutzen.
        Quest q1 = new Quest("fluidq1", "Consume", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(consume),
                java.util.List.of(new dev.velvevo.quest.reward.FluidReward("fr1", "minecraft:lava", 5000)));
        Quest q2 = new Quest("fluidq2", "Pass", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(pass), java.util.List.of());
        Quest q3 = new Quest("fluidq3", "Tag", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(tagged), java.util.List.of());
        Chapter chapter = new Chapter("fluidch", "Fluid test", ItemStack.EMPTY,
                java.util.List.of(q1, q2, q3));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        dev.velvevo.progress.PlayerProgress progress = QuestEngine.progress(player);
        // The task class picks which port targets and amounts QuestEngine handles.
        Class<FluidTask> kind = FluidTask.class;
        net.minecraft.world.level.material.FlowingFluid lava = net.minecraft.world.level.material.Fluids.LAVA;
        net.minecraft.world.level.material.FlowingFluid water = net.minecraft.world.level.material.Fluids.WATER;
        try {
            // Codec-Roundtrip.
            JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, tagged).getOrThrow();
            helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(tagged),
                    "FluidTask-Codec verliert Daten");
            // Portziele: alle drei bindbaren Aufgaben auffindbar.
            long own = QuestEngine.portTargets(player, kind).stream()
                    .filter(t -> t.key().startsWith("fluidq")).count();
            helper.assertTrue(own == 3, "Bindbare Fluid-Aufgaben falsch: " + own);
            // Flowing water is in the water tag; lava is not.
            helper.assertTrue(dev.velvevo.port.FluidPortBlockEntity.fluidMatches(
                            "minecraft:flowing_water", "", "minecraft:water")
                            && !dev.velvevo.port.FluidPortBlockEntity.fluidMatches(
                            "minecraft:lava", "", "minecraft:water"),
                    "Fluid-Tag falsch geprüft");

            net.minecraft.world.level.block.Block block = dev.velvevo.registry.ModBlocks.FLUID_PORT.get();
            BlockPos p1 = new BlockPos(1, 1, 1);
            BlockPos p2 = new BlockPos(2, 1, 1);
            BlockPos p3 = new BlockPos(1, 1, 3);
            for (BlockPos p : java.util.List.of(p1, p2, p3)) helper.setBlock(p, block);
            dev.velvevo.port.FluidPortBlockEntity be1 = (dev.velvevo.port.FluidPortBlockEntity)
                    level.getBlockEntity(helper.absolutePos(p1));
            dev.velvevo.port.FluidPortBlockEntity be2 = (dev.velvevo.port.FluidPortBlockEntity)
                    level.getBlockEntity(helper.absolutePos(p2));
            dev.velvevo.port.FluidPortBlockEntity be3 = (dev.velvevo.port.FluidPortBlockEntity)
                    level.getBlockEntity(helper.absolutePos(p3));
            for (dev.velvevo.port.FluidPortBlockEntity be : java.util.List.of(be1, be2, be3))
                be.setOwner(player);

            // Ungebundener Port ohne Abnehmer nimmt nichts an.
            helper.assertTrue(be3.accept("minecraft:water", 1000, true, null) == 0,
                    "Ungebundener Port ohne Abnehmer darf nichts annehmen");
            // Bound only after the unbound check, so be3 starts without a target.
            be1.bind("fluidq1", consume);
            be2.bind("fluidq2", pass);
            be3.bind("fluidq3", tagged);

            var cap = net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK;
            var exec = net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE;
            var in1 = level.getCapability(cap, helper.absolutePos(p1), net.minecraft.core.Direction.UP);
            // Port 1 (Verbrauch, Lava): Wasser wird abgelehnt …
            helper.assertTrue(in1.fill(new net.neoforged.neoforge.fluids.FluidStack(water, 1000),
                            exec) == 0, "Port nimmt falsche Flüssigkeit an");
            // … Lava wird gefuellt und zählt fortschreitend.
            helper.assertTrue(in1.fill(new net.neoforged.neoforge.fluids.FluidStack(lava, 2000),
                            exec) == 2000 && be1.total() == 2000,
                    "Verbrauchender Port nimmt nichts an");
            // Port 2 (Durchleiten): Lava rein + Menge an Port 1 weitergemeldet.
            var in2 = level.getCapability(cap, helper.absolutePos(p2), net.minecraft.core.Direction.EAST);
            // Port 2 is one block east of port 1, so the 1000 mB it passes reach port 1: 2000 +
            // 1000 = 3000.
            helper.assertTrue(in2.fill(new net.neoforged.neoforge.fluids.FluidStack(lava, 1000),
                            exec) == 1000 && be2.total() == 1000 && be1.total() == 3000,
                    "Durchleit-Port leitet nicht weiter");
            // Port 3 (Tag): ein Wassereimer wird per Interaktion hineingeleert.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(Items.WATER_BUCKET));
            // Uses the real bucket interaction; a water bucket holds 1000 mB and leaves an empty
            // bucket.
            net.neoforged.neoforge.fluids.FluidUtil.interactWithFluidHandler(
                    player, net.minecraft.world.InteractionHand.MAIN_HAND, level,
                    helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            helper.assertTrue(be3.total() == 1000 && player.getMainHandItem().is(Items.BUCKET),
                    "Eimer wird nicht in den Port geleert");

            // Fortschritt zählt nur für die passende Aufgabe: ft1 gehört zu
            // fluidq1, nicht zu fluidq2.
            QuestEngine.onPortAmount(player, "fluidq1", "ft1", 3000, kind);
            // The same task id under the wrong quest is ignored.
            QuestEngine.onPortAmount(player, "fluidq2", "ft1", 3000, kind);
            helper.assertTrue(progress.isCompleted("fluidq1") && progress.taskProgress("fluidq2", "ft1") == 0,
                    "Falsche Fluid-Aufgabe gezählt");
            // 1000 mB meets ft3's target of 500.
            QuestEngine.onPortAmount(player, "fluidq3", "ft3", 1000, kind);
            helper.assertTrue(progress.isCompleted("fluidq3"), "Tag-Aufgabe nicht abgeschlossen");

            // Belohnung → Bank; Port 3 (Ausgabe) zapft mit leerem Eimer ab.
            QuestEngine.claim(player, "fluidq1");
            // Claiming fluidq1 puts its 5000 mB lava reward into the bank.
            helper.assertTrue(progress.fluidBank.getOrDefault("minecraft:lava", 0L) == 5000,
                    "Fluid-Belohnung nicht in der Bank: " + progress.fluidBank);
            // The fluid port uses the energy port block's MODE property for its input and output
            // state.
            level.setBlock(helper.absolutePos(p3),
                    level.getBlockState(helper.absolutePos(p3))
                            .setValue(dev.velvevo.energy.EnergyPortBlock.MODE,
                                    dev.velvevo.energy.EnergyPortBlock.Mode.OUTPUT), 3);
            var out = level.getCapability(cap, helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            // Output nimmt NICHTS entgegen …
            helper.assertTrue(out.fill(new net.neoforged.neoforge.fluids.FluidStack(lava, 1000), exec) == 0,
                    "Output nimmt etwas an");
            // … gibt aber Bank-Fluid ab.
            var drained = out.drain(1000, exec);
            // Draining 1000 from the 5000 bank leaves 4000.
            helper.assertTrue(drained.getFluid() == lava && drained.getAmount() == 1000
                            && progress.fluidBank.get("minecraft:lava") == 4000,
                    "Output gibt keine Bank-Flüssigkeit ab");
            // Echter Eimer via Interaktion: leerer Eimer → wird lava_bucket.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(Items.BUCKET));
            net.neoforged.neoforge.fluids.FluidUtil.interactWithFluidHandler(
                    player, net.minecraft.world.InteractionHand.MAIN_HAND, level,
                    helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            // Filling the bucket takes another 1000, leaving 3000.
            helper.assertTrue(player.getMainHandItem().is(Items.LAVA_BUCKET)
                            && progress.fluidBank.get("minecraft:lava") == 3000,
                    "Eimer wird nicht aus der Bank gefüllt");
        } finally {
            // Resets the three quests and empties the bank for this player.
            for (String q : java.util.List.of("fluidq1", "fluidq2", "fluidq3")) progress.resetQuest(q);
            progress.fluidBank.clear();
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Mekanism-Anschluss: läuft nur bei geladenem Mekanism.
     */
    @GameTest(template = "empty")
    public static void chemicalPort(GameTestHelper helper) {
        // The Mekanism test only runs with Mekanism loaded; otherwise the test passes without
        // checks.
        if (Compat.mekanism()) {
            MekanismGameTest.chemicalPort(helper);
        }
        helper.succeed();
    }

    /**
     * Anpassbare Erfolge: jedes Erfolgs-Muster ergibt ein Advancement, das der
     * vanilla Codec akzeptiert (Eltern-Verweis, Hintergrund), Schleifen werden erkannt,
     * beim Löschen werden Kinder umgehängt, und die Achievements überstehen den Codec-Rundlauf.
     */
    @GameTest(template = "empty")
    public static void customAchievements(GameTestHelper helper) {
        // Builds a root achievement and one child per trigger kind, turns each into advancement
        // JSON and parses it with the vanilla codec.
        RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);

        // Pairs of trigger kind and target; "manual" has no target.
        String[][] cases = {
            {"obtain", "minecraft:diamond"}, {"place", "minecraft:stone"},
            {"consume", "minecraft:apple"}, {"kill", "minecraft:zombie"},
            {"dimension", "minecraft:the_nether"}, {"biome", "minecraft:plains"},
            {"quest", "q1"}, {"manual", ""}
        };
        ContentDefs defs = ContentDefs.EMPTY;
        // The root has an empty parent field where the children below name "root".
        ContentDefs.AchievementDef root = new ContentDefs.AchievementDef("root", "Root", "Start", "minecraft:book",
                "task", "", "deepslate", "manual", "", 1, false, true, true, 5);
        defs = defs.withAchievement(root);
        for (String[] c : cases) {
            defs = defs.withAchievement(new ContentDefs.AchievementDef("a_" + c[0], "A " + c[0], "",
                    "minecraft:diamond", "goal", "root", "stone", c[0], c[1], 3, false, true, true, 0));
        }
        for (ContentDefs.AchievementDef a : defs.achievements()) {
            JsonObject json = Achievements.advancement(defs, a);
            DataResult<Advancement> parsed = Advancement.CODEC.parse(ops, json);
            helper.assertTrue(parsed.error().isEmpty(),
                    "Ungültiges Advancement für " + a.id() + ": " + parsed.error().map(Object::toString).orElse("") + " " + json);
            // A root achievement must produce no parent field, and every child must have one.
            helper.assertTrue(a.root() == !json.has("parent"), "Eltern-Verweis falsch bei " + a.id());
        }
        helper.assertTrue(Achievements.advancement(defs, root).getAsJsonObject("display").has("background"),
                "Tab ohne Hintergrund");

        // Schleife im Eltern-Verweis: x erhält keinen Eltern-Verweis.
        ContentDefs loop = defs.withAchievement(new ContentDefs.AchievementDef("x", "X", "", "minecraft:stone",
                        "task", "y", "stone", "manual", "", 1, false, true, true, 0))
                .withAchievement(new ContentDefs.AchievementDef("y", "Y", "", "minecraft:stone",
                        "task", "x", "stone", "manual", "", 1, false, true, true, 0));
        // x and y name each other as parent; the cycle check drops the parent from x.
        helper.assertTrue(!Achievements.advancement(loop, loop.achievement("x")).has("parent"), "Schleife nicht erkannt");

        // Löschen: Kinder des gelöschten Erfolgs werden umgehängt.
        ContentDefs removed = defs.withoutAchievement("root");
        // After root is removed, its child a_obtain becomes a root itself.
        helper.assertTrue(removed.achievement("root") == null && removed.achievement("a_obtain").root(),
                "Kinder nicht umgehängt");

        // Codec-Rundlauf der Inhalte.
        JsonElement enc = ContentDefs.CODEC.encodeStart(JsonOps.INSTANCE, defs).getOrThrow();
        ContentDefs dec = ContentDefs.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow();
        helper.assertTrue(dec.achievements().equals(defs.achievements()), "Achievements gehen beim Speichern verloren");
        helper.succeed();
    }

    /**
     * Effekt-Aufgaben: Mindest-Stufe, Zähler insgesamt und am Stück, Effekt-Belohnung
     * und Codec-Rundlauf.
     */
    @GameTest(template = "empty")
    public static void potionEffects(GameTestHelper helper) {
        // Drives effect tasks one second at a time with effectSecond and checks minimum level,
        // running and total counters, the reward effect and the codec.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-effect-test"));

        Holder<MobEffect> speed = MobEffects.MOVEMENT_SPEED;
        EffectTask total = new EffectTask("e1", "minecraft:speed", 2, 3, false); // Stufe ≥ II, 3 Sekunden insgesamt
        EffectTask row = new EffectTask("e2", "minecraft:speed", 1, 3, true);    // Stufe ≥ I, 3 Sekunden am Stück
        // Night vision reward; the asserts expect infinite duration and a hidden icon.
        EffectReward reward = new EffectReward("r1", "minecraft:night_vision", 1, 0, true);
        Quest q1 = new Quest("effq1", "Total", "", ItemStack.EMPTY, 0.0, 0.0, List.of(), List.of(total), List.of(reward));
        Quest q2 = new Quest("effq2", "Row", "", ItemStack.EMPTY, 0.0, 0.0, List.of(), List.of(row), List.of());
        Chapter chapter = new Chapter("effch", "Effect test", ItemStack.EMPTY, List.of(q1, q2));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        var progress = QuestEngine.progress(player);
        try {
            // (1) Codec-Rundlauf.
            JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, row).getOrThrow();
            helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(row),
                    "EffectTask-Codec verliert Daten");
            // (2) Stufe I reicht nur für die Aufgabe mit Mindest-Stufe I.
            player.addEffect(new MobEffectInstance(speed, 400, 0));
            QuestEngine.effectSecond(player);
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq1", "e1") == 0
                    && progress.taskProgress("effq2", "e2") == 2, "Mindest-Stufe falsch geprüft");
            // (3) ohne Effekt fällt der Am-Stück-Zähler auf 0.
            player.removeAllEffects();
            // Without the effect the running counter falls back to 0.
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq2", "e2") == 0, "Am-Stück-Zähler läuft ohne Effekt weiter");
            // (4) der Insgesamt-Zähler behält seinen Stand ohne Effekt.
            player.addEffect(new MobEffectInstance(speed, 400, 1));
            // Amplifier 1 is level II, enough for e1.
            QuestEngine.effectSecond(player);
            player.removeAllEffects();
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq1", "e1") == 1, "Insgesamt-Zähler fällt ohne Effekt zurück");
            // (5) Quest erfüllt, nach Abholen kommt die als Effekt angewendete Belohnung.
            player.addEffect(new MobEffectInstance(speed, 400, 1));
            // Two more seconds at level II bring e1 to 3, its target.
            QuestEngine.effectSecond(player);
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.isCompleted("effq1"), "Effekt-Quest nicht abgeschlossen");
            QuestEngine.claim(player, "effq1");
            var nv = player.getEffect(MobEffects.NIGHT_VISION);
            helper.assertTrue(nv != null && nv.isInfiniteDuration() && !nv.isVisible(),
                    "Effekt-Belohnung falsch: " + nv);
        } finally {
            player.removeAllEffects();
            // Nur eigene Quest-Zustände zurücksetzen.
            for (String q : List.of("effq1", "effq2")) progress.resetQuest(q);
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Verbündete: Einladung und Annahme, eigene Regeln je Verbündetem, «Alle»-Regel,
     * Ablauf mit Log, zusammengefasste Verweigerungen im Log und abschaltbarer Feuer-Schutz.
     * Am Ende wird der Zustand zurückgesetzt.
     */
    @GameTest(template = "empty")
    public static void territoryAllies(GameTestHelper helper) {
        // Covers invite acceptance with expiry, per-ally rights masks, the EVERYONE rule, expiry
        // on tick with a log entry, merged denial log entries and fire protection.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer a = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-ta-owner"));
        ServerPlayer b = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-ta-ally"));
        a.moveTo(176008.0, 64.0, 176008.0); // weit vom Spawn entfernt
        b.moveTo(176008.0, 64.0, 176008.0);
        boolean oldOn = ServerSettings.territory.enabled;
        ServerSettings.territory.enabled = true;
        ChunkPos here = a.chunkPosition();
        BlockPos inside = new BlockPos(here.getMinBlockX() + 3, 64, here.getMinBlockZ() + 3);
        Claims data = Claims.get(server);
        try {
            Territory.act(a, Payloads.TerritoryAction.CLAIM, new long[] {here.toLong()}); // Chunk beanspruchen
            Claims.Profile p = data.profile(a.getUUID());
            // Das Profil hat für jede Aktion eine Regel.
            helper.assertTrue(p.perms.length == Claims.Action.values().length, "Neue Regeln fehlen im Profil");

            // Einladung annehmen: Verbündeter mit Ablauf, Einladung gelöscht.
            p.invites.put(b.getUUID(), new Claims.Invite("velvevo-ta-ally", 0, -1, 3_600_000L, System.currentTimeMillis()));
            // Accepting moves b into the allies with an expiry and clears the invite.
            Territory.respondInvite(b, a.getUUID().toString(), true);
            helper.assertTrue(p.isAlly(b.getUUID()) && p.allyExpiry.containsKey(b.getUUID()) && p.invites.isEmpty(),
                    "Einladung nicht angenommen");
            var BREAK = Claims.Action.BREAK;
            var REDSTONE = Claims.Action.REDSTONE;
            helper.assertTrue(Territory.allowed(b, level, inside, BREAK), "Verbündeter darf mit Standard-Regeln nicht abbauen");
            // Eigene Regeln des Verbündeten: nur Redstone.
            p.allyPerms.put(b.getUUID(), REDSTONE.bit());
            // A per-ally mask with only the REDSTONE bit overrides the default ally rights.
            helper.assertTrue(!Territory.allowed(b, level, inside, BREAK) && Territory.allowed(b, level, inside, REDSTONE),
                    "Eigene Regeln des Verbündeten falsch");
            p.perms[BREAK.ordinal()] = Claims.EVERYONE; // «Alle» übersteuert eigene Regeln
            helper.assertTrue(Territory.allowed(b, level, inside, BREAK), "Alle-Regel greift bei eigenen Regeln nicht");
            // Back to ALLIES, so the next checks see the per-ally mask again.
            p.perms[BREAK.ordinal()] = Claims.ALLIES;
            // Ablauf: Zugang entzogen, beim Tick entfernt und geloggt.
            p.allyExpiry.put(b.getUUID(), System.currentTimeMillis() - 1);
            // An expiry in the past blocks access at once, before any tick.
            helper.assertTrue(!Territory.allowed(b, level, inside, REDSTONE), "Abgelaufener Zugang wirkt noch");
            // tick removes expired allies and logs "access_expired".
            Territory.tick(server);
            helper.assertTrue(!p.allies.contains(b.getUUID())
                    && p.log.stream().anyMatch(e -> e.type.equals("access_expired")), "Ablauf nicht verarbeitet");

            // Der nun Fremde: Abbau wird verweigert und geloggt; wiederholte Verweigerungen
            // ergeben einen Eintrag mit Zähler.
            for (int i = 0; i < 2; i++) {
                // Two denials in a row merge into one "denied" log entry with count 2 and detail
                // "break".
                BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(
                        level, inside, level.getBlockState(inside), b);
                Territory.onBreak(ev);
                helper.assertTrue(ev.isCanceled(), "Fremder darf abbauen");
            }
            Claims.LogEntry last = p.log.peekLast();
            helper.assertTrue(last != null && last.type.equals("denied") && last.count == 2 && last.detail.equals("break"),
                    "Log fasst nicht zusammen: " + (last == null ? "-" : last.type + "/" + last.count));

            // Feuer-Schutz: aktiv, abschaltbar, nur innerhalb des Gebiets.
            helper.assertTrue(Territory.fireProtected(level, inside), "Feuer-Schutz nicht aktiv");
            p.protectFire = false;
            helper.assertTrue(!Territory.fireProtected(level, inside), "Feuer-Schutz lässt sich nicht abschalten");
            // 64 blocks off on both axes is four chunks away, outside the single claimed chunk.
            helper.assertTrue(!Territory.fireProtected(level, inside.offset(64, 0, 64)), "Feuer-Schutz außerhalb");
        } finally {
            // resetPlayer for owner and ally clears what this test created.
            Territory.resetPlayer(server, a.getUUID());
            Territory.resetPlayer(server, b.getUUID());
            ServerSettings.territory.enabled = oldOn;
        }
        helper.succeed();
    }

    /**
     * Mehrere Quest-Symbole: leere Symbole werden entfernt, die Symbole überstehen Speichern,
     * Verschieben und Neuverdrahten, wechseln reihum, und alte Quests ohne das Feld laden weiterhin.
     */
    @GameTest(template = "empty")
    public static void questMultipleIcons(GameTestHelper helper) {
        // The last list holds alternative icons; the empty entry is dropped, leaving 2
        // alternatives plus the main icon.
        Quest q = new Quest("mi1", "Multi", "", new ItemStack(Items.DIAMOND), 1.0, 2.0,
                List.of(), List.of(), List.of(), TimeCondition.ALWAYS,
                Map.of(), Map.of(), 1.0,
                List.of(new ItemStack(Items.EMERALD), ItemStack.EMPTY, new ItemStack(Items.GOLD_INGOT)));
        helper.assertTrue(q.altIcons().size() == 2 && q.allIcons().size() == 3, "Leere Symbole nicht entfernt: " + q.altIcons().size());
        // Speichern / Laden — leere Belegungen verschwinden, gefüllte bleiben.
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, q).getOrThrow();
        // allIcons puts the main icon first, so index 1 is the first alternative, the emerald.
        Quest back = Quest.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        helper.assertTrue(back.allIcons().size() == 3 && back.allIcons().get(1).is(Items.EMERALD), "Symbole gehen beim Speichern verloren");
        // Verschieben und Neuverdrahten übernehmen die Symbole.
        helper.assertTrue(q.withPosition(5.0, 6.0).altIcons().size() == 2 && q.withDependencies(List.of("x")).altIcons().size() == 2,
                "Symbole gehen beim Verschieben verloren");
        // Zyklus: drei aufeinanderfolgende 1,5-Sekunden-Perioden zeigen jedes Symbol.
        HashSet<Item> seen = new HashSet<>();
        long now = System.currentTimeMillis();
        // Three consecutive cycle periods starting at now give indices 0, 1 and 2 in some order,
        // so every icon is seen.
        for (int i = 0; i < 3; i++) seen.add(q.allIcons().get((int) ((now / Quest.ICON_CYCLE_MS + i) % 3)).getItem());
        helper.assertTrue(seen.size() == 3 && q.displayIcon().getItem() != Items.AIR, "Symbol-Wechsel falsch");
        // Altes Format (ohne Feld) lädt als Einzel-Symbol.
        Quest old = Quest.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"id\":\"old\",\"title\":\"x\"}")).getOrThrow();
        // A quest JSON with only id and title still parses and has no alternative icons.
        helper.assertTrue(old.altIcons().isEmpty(), "Altes Quest-Format kaputt");
        helper.succeed();
    }

    /**
     * Belohnungs-Shop: Token-Belohnungen, Codec-Rundlauf von Shop und Guthaben, Käufe mit
     * Gesamt- und Reset-Limit, Reset und nächster Reset. Am Ende wird der Zustand wiederhergestellt.
     */
    @GameTest(template = "empty")
    public static void rewardShop(GameTestHelper helper) {
        // Replaces the book's shop with a three-offer test shop. It then covers token rewards,
        // saving and loading the balance, purchases with per-reset and total limits, reset and the
        // next reset time.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-shop-test"));
        var book = QuestEngine.book();
        var oldShop = book.shop;
        var progress = QuestEngine.progress(player);
        long oldTokens = progress.tokens;
        try {
            // Test-Shop: Brot unbegrenzt, Diamant mit Limit pro Reset, Smaragd einmal insgesamt.
            var bread = new Shop.Offer("o_bread", "", ItemStack.EMPTY,
                    List.of(new ItemReward("r1", new ItemStack(Items.BREAD, 3))), 5, 0, 1);
            // Cost 10; the codec assert reads its limit as 2, the last number.
            var diamond = new Shop.Offer("o_dia", "Shiny", ItemStack.EMPTY,
                    List.of(new ItemReward("r2", new ItemStack(Items.DIAMOND))), 10, 1, 2);
            var once = new Shop.Offer("o_once", "", ItemStack.EMPTY,
                    List.of(new ItemReward("r3", new ItemStack(Items.EMERALD))), 1, 2, 1);
            // The last list holds the offers; the 0 is later replaced by a reset interval of 24
            // through withToken.
            book.shop = new Shop("Voidshards", "minecraft:amethyst_shard", 0xA060FF, 0, List.of(bread, diamond, once));
            // (1) Codec-Rundlauf des ganzen Shops.
            JsonElement enc = Shop.CODEC.encodeStart(JsonOps.INSTANCE, book.shop).getOrThrow();
            Shop back = Shop.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow();
            helper.assertTrue(back.tokenName().equals("Voidshards") && back.offers().size() == 3
                    && back.offer("o_dia").limit() == 2, "Shop-Codec verliert Daten");
            // (2) Token-Belohnung schreibt gut.
            progress.tokens = 0;
            progress.bought.clear();
            progress.boughtPeriod.clear();
            // giveRewards pays a reward list directly, without a quest.
            QuestEngine.giveRewards(player, List.of(new TokenReward("t1", 25L)));
            helper.assertTrue(progress.tokens == 25, "Token-Belohnung nicht gutgeschrieben: " + progress.tokens);
            // (3) Speichern/Laden des Guthabens über PlayerProgress.
            JsonElement enc2 = PlayerProgress.CODEC.encodeStart(JsonOps.INSTANCE, progress).getOrThrow();
            PlayerProgress back2 = PlayerProgress.CODEC.parse(JsonOps.INSTANCE, enc2).getOrThrow();
            helper.assertTrue(back2.tokens == 25, "Token-Guthaben geht beim Speichern verloren");
            // (4) Kaufen: zu wenig Tokens → nichts passiert.
            progress.tokens = 4;
            // Bread costs 5, so 4 tokens are not enough and nothing is recorded.
            ShopEngine.buy(player, "o_bread");
            helper.assertTrue(progress.tokens == 4 && progress.bought.isEmpty(), "Kauf ohne genug Tokens");
            // (5) Unbegrenztes Angebot: zwei Käufe, Vorrat + Guthaben stimmen.
            progress.tokens = 40;
            Inventory inv = player.getInventory();
            ShopEngine.buy(player, "o_bread");
            ShopEngine.buy(player, "o_bread");
            // 40 minus two purchases at 5 leaves 30, and each purchase gives 3 bread.
            helper.assertTrue(progress.tokens == 30 && inv.countItem(Items.BREAD) >= 6, "Unbegrenztes Angebot falsch: " + progress.tokens);
            // (6) Reset-Limit 2 greift: dritter Kauf wird abgewiesen.
            for (int i = 0; i < 3; i++) ShopEngine.buy(player, "o_dia");
            // Only two of three diamond buys go through at 10 each: 30 - 20 = 10.
            helper.assertTrue(progress.tokens == 10 && progress.boughtPeriod.get("o_dia") == 2,
                    "Limit pro Reset falsch: " + progress.tokens);
            // (7) Reset setzt nur die Reset-Zähler zurück, Gesamt bleibt.
            ShopEngine.reset(server);
            // reset empties the per-reset counts but keeps the total of 2.
            helper.assertTrue(progress.boughtPeriod.isEmpty() && progress.bought.get("o_dia") == 2, "Reset löscht falsche Käufe");
            // With the per-reset count back at 0, buying again spends the last 10.
            ShopEngine.buy(player, "o_dia");
            helper.assertTrue(progress.tokens == 0, "Kauf nach dem Reset nicht möglich");
            // (8) Gesamt-Limit überlebt den Reset; ein unbekanntes Angebot kostet nichts.
            progress.tokens = 10;
            // The emerald costs 1; even after a reset the second buy is refused, so tokens stay at
            // 9.
            ShopEngine.buy(player, "o_once");
            ShopEngine.reset(server);
            ShopEngine.buy(player, "o_once");
            helper.assertTrue(progress.tokens == 9, "Gesamt-Limit lässt zweiten Kauf zu: " + progress.tokens);
            // An unknown offer id changes nothing.
            ShopEngine.buy(player, "gibtsnicht");
            helper.assertTrue(progress.tokens == 9, "Unbekanntes Angebot kostet Tokens");
            // (9) Mit Reset-Intervall 24 liegt der nächste Reset in der Zukunft.
            book.shop = book.shop.withToken("Voidshards", "minecraft:amethyst_shard", 0xA060FF, 24);
            helper.assertTrue(ShopEngine.nextReset(server, book.shop) > System.currentTimeMillis(), "Nächster Reset nicht in der Zukunft");
        } finally {
            // Restores the shop and the balance, and clears the purchase records.
            book.shop = oldShop;
            progress.tokens = oldTokens;
            progress.bought.clear();
            progress.boughtPeriod.clear();
        }
        helper.succeed();
    }

    /**
     * Wiederholbare Quests, Block-Listen (Id und Tag) und Platzieren-Aufgaben.
     */
    @GameTest(template = "empty")
    public static void repeatableQuestsAndBlockTasks(GameTestHelper helper) {
        // Reads old single-block task JSON, checks block lists with ids and tags, runs a quest
        // with 3 repeats through every run, then checks a follow-up place task, an unlimited
        // repeat and the codec.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "velvevo-repeat-test"));
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();

        // Alte Daten mit einzelnem Block bleiben lesbar.
        Task legacy = Task.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"type\":\"mine\",\"block\":\"minecraft:stone\",\"count\":2}"))
                .getOrThrow();
        // The old single "block" field is read as a one-entry block list.
        helper.assertTrue(legacy instanceof MineTask lm
                && lm.blocks().equals(List.of("minecraft:stone")) && lm.count() == 2, "Alter Mine-Task nicht lesbar");

        // Block-Liste verliert weder Id-Einträge noch Tags beim Speichern.
        PlaceTask listTask = new PlaceTask("pt", List.of("minecraft:stone", "#minecraft:logs"), 3);
        JsonElement enc = Task.CODEC.encodeStart(JsonOps.INSTANCE, listTask).getOrThrow();
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow().equals(listTask),
                "PlaceTask-Codec verliert Daten");
        // Entries starting with "#" are tags: stone matches by id, oak log through
        // #minecraft:logs, dirt by neither.
        helper.assertTrue(listTask.matchesBlock(stone.getBlockHolder())
                && listTask.matchesBlock(log.getBlockHolder())
                && !listTask.matchesBlock(Blocks.DIRT.defaultBlockState().getBlockHolder()),
                "Block-Liste (Id + Tag) falsch");
        // Leere Liste bedeutet beliebiger Block.
        helper.assertTrue(new MineTask("m", List.of(), 1)
                .matchesBlock(Blocks.DIRT.defaultBlockState().getBlockHolder()),
                "'Beliebig' lässt Blöcke aus");

        // Wiederholbare Quest: jede Runde belohnen, neu starten, nach N Runden sperren.
        MineTask mine = new MineTask("m1", List.of(), 1);
        PlaceTask place = new PlaceTask("p1", List.of("#minecraft:logs"), 2);
        // The final 3 is the repeat count; every run pays 5 tokens.
        Quest qa = new Quest("repq1", "Repeat", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(mine), List.of(new TokenReward("tk", 5)),
                TimeCondition.ALWAYS, Map.of(), Map.of(), 1.0, List.of(), 3);
        Quest qb = new Quest("repq2", "After", "", ItemStack.EMPTY, 0, 0, List.of("repq1"),
                List.of(place), List.of());
        Chapter chapter = new Chapter("repch", "Repeat test", ItemStack.EMPTY, List.of(qa, qb));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        long oldTokens = progress.tokens;
        try {
            // Each run: one mined block finishes it, and claim pays and starts the next run until
            // 3 are done.
            for (int run = 1; run <= 3; run++) {
                QuestEngine.onMine(player, stone);
                helper.assertTrue(progress.isRunDone("repq1"), "Run " + run + " nicht abgeschlossen");
                QuestEngine.claim(player, "repq1");
                helper.assertTrue(progress.runsOf("repq1") == run,
                        "Runden falsch gezählt: " + progress.runsOf("repq1"));
                // Nach jeder Runde bleibt die Voraussetzung für die Folge-Quest erfüllt.
                helper.assertTrue(progress.isCompleted("repq1"),
                        "Voraussetzung nach Run " + run + " nicht mehr erfüllt");
                // After runs 1 and 2 the quest restarts, so isRunDone is false; after run 3 it
                // stays done.
                boolean again = run < 3;
                helper.assertTrue(progress.isRunDone("repq1") != again,
                        "Neustart nach Run " + run + " falsch (erwartet " + again + ")");
                if (again) {
                    helper.assertTrue(progress.taskProgress("repq1", "m1") == 0
                            && !progress.isClaimed("repq1"), "Neue Runde startet nicht bei 0");
                }
            }
            // 3 runs × 5 tokens = 15.
            helper.assertTrue(progress.tokens == oldTokens + 15,
                    "Belohnungen aller Runden fehlen: " + (progress.tokens - oldTokens));
            // Nach der letzten Runde zählt die Quest nicht weiter.
            QuestEngine.onMine(player, stone);
            helper.assertTrue(progress.isRunDone("repq1") && progress.runsOf("repq1") == 3,
                    "Nach der letzten Runde zählt die Quest weiter");
            // The follow-up depends on repq1, which counts as completed from the first run on.
            helper.assertTrue(QuestEngine.isAvailable(book, progress, qb, QuestEngine.context(player)),
                    "Folge-Quest gesperrt");

            // Platzieren zählt nur Blöcke aus dem Tag.
            QuestEngine.onPlace(player, stone);
            // Stone is not in #minecraft:logs.
            helper.assertTrue(progress.taskProgress("repq2", "p1") == 0, "Stein zählt für 'Baumstämme platzieren'");
            QuestEngine.onPlace(player, log);
            // Oak and birch logs make the 2 needed.
            QuestEngine.onPlace(player, Blocks.BIRCH_LOG.defaultBlockState());
            helper.assertTrue(progress.isRunDone("repq2"), "Platzieren-Aufgabe nicht abgeschlossen");

            // Wiederholung 0 bedeutet unbegrenzt: nach 5 Runden geht es weiter.
            Quest unl = new Quest("repq3", "Endless", "", ItemStack.EMPTY, 0, 0, List.of(),
                    List.of(new MineTask("m3", List.of(), 1)), List.of(), TimeCondition.ALWAYS, Map.of(), Map.of(),
                    1.0, List.of(), 0);
            // upsertQuest adds the quest to chapter "repch", so finally removes it along with the
            // chapter.
            book.upsertQuest("repch", unl);
            for (int i = 0; i < 5; i++) {
                QuestEngine.onMine(player, stone);
            }
            // Repeat 0 means unlimited: five mines give five runs and the quest is still open.
            helper.assertTrue(progress.runsOf("repq3") == 5 && !progress.isRunDone("repq3"),
                    "Unbegrenzte Quest hört auf: " + progress.runsOf("repq3"));

            // Die Wiederholungen überstehen den Codec-Roundtrip.
            Quest back = Quest.CODEC.parse(JsonOps.INSTANCE,
                    Quest.CODEC.encodeStart(JsonOps.INSTANCE, qa).getOrThrow()).getOrThrow();
            helper.assertTrue(back.repeat() == 3 && back.repeatable(), "Wiederholungen gehen beim Speichern verloren");
        } finally {
            for (String q : List.of("repq1", "repq2", "repq3")) {
                progress.resetQuest(q);
            }
            progress.tokens = oldTokens;
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Sound-Aufgabe gegen Entfernung, Sound-Id und Drosselung. */
    @GameTest(template = "empty")
    public static void soundTask(GameTestHelper helper) {
        // Reports world sounds to QuestEngine and checks id match, hearing distance and throttling
        // of quick repeats.
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "velvevo-sound-test"));
        player.moveTo(190008.0, 64, 190008.0); // eigene Spielfeld-Koordinaten
        SoundTask task = new SoundTask("s1", "minecraft:entity.zombie.ambient", 2);
        Quest q = new Quest("soundq1", "Hear", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(task), List.of());
        Chapter chapter = new Chapter("soundch", "Sound test", ItemStack.EMPTY, List.of(q));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        // Called after the chapter is added, so the set of watched sound ids includes the new
        // task.
        QuestEngine.invalidateWatchedSounds();

        // Codec-Roundtrip.
        JsonElement enc = Task.CODEC.encodeStart(JsonOps.INSTANCE, task).getOrThrow();
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow().equals(task),
                "SoundTask-Codec verliert Daten");

        try {
            Vec3 near = player.position().add(5, 0, 0);
            Vec3 far = player.position().add(200, 0, 0);
            // The last argument is a source player; the far case passes null.
            QuestEngine.onWorldSound(level, near, "minecraft:entity.zombie.ambient", 1, player);
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1,
                    "Richtiger Sound in Hörweite zählt nicht");
            // Eine unmittelbare Wiederholung darf nicht doppelt zählen.
            QuestEngine.onWorldSound(level, near, "minecraft:entity.zombie.ambient", 1, player);
            // A repeat right after the first is throttled and does not count.
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1,
                    "Schnelle Wiederholung nicht gedrosselt");
            QuestEngine.onWorldSound(level, near, "minecraft:entity.skeleton.ambient", 1, player);
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1, "Falscher Sound zählt");
            // Außerhalb der Hörweite zählt nichts.
            QuestEngine.onWorldSound(level, far, "minecraft:entity.zombie.ambient", 1, null);
            // 200 blocks away is out of hearing range.
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1, "Entfernter Sound zählt");
            // Echten Sound über das Level abspielen.
            level.playSound(null, player.blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1, 1);
        } finally {
            progress.resetQuest("soundq1");
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Pfadschutz, Schreiben/Prüfen, Sicherungen, Suche und der Dokumentbaum. */
    @GameTest(template = "empty")
    public static void configEditor(GameTestHelper helper) throws Exception {
        // Covers path checks in ConfigFiles.resolve, writing with validation and backups, listing
        // and search, and ConfigDoc parsing and serializing for TOML, JSON and properties.
        MinecraftServer server = helper.getLevel().getServer();

        // Unsichere Pfade und unbekannte Wurzeln dürfen nie zu einer Datei führen.
        for (String bad : new String[]{"../options.txt", "..\\options.txt", "a/../../x.toml",
                ".hidden.toml", "x.exe", "velvevo/config_backups/x.toml", ""}) {
            // Each must resolve to null: parent traversal with either slash, hidden files, other
            // extensions, the backup folder and the empty path.
            helper.assertTrue(ConfigFiles.resolve(server, "config", bad) == null,
                    "Pfad nicht abgelehnt: " + bad);
        }
        // Only known roots such as "config" resolve.
        helper.assertTrue(ConfigFiles.resolve(server, "other", "a.toml") == null, "Unbekannte Wurzel");

        String file = "velvevo_gametest_cfg.toml";
        // The test file and its backup folder are deleted in finally.
        Path path = FMLPaths.CONFIGDIR.get().resolve(file);
        Path backups = FMLPaths.CONFIGDIR.get().resolve("velvevo/config_backups/config").resolve(file);
        try {
            // A marker word in a comment lets search find this file; the comments also hold range,
            // default and allowed values for ConfigDoc to parse.
            String v1 = "[general]\n"
                    + "\t#How many zqxunique. Range: 1 ~ 10\n"
                    + "\t#Default: 3\n"
                    + "\tcount = 5\n"
                    + "\t#Allowed Values: A, B\n"
                    + "\tmode = \"A\"\n"
                    + "\tflag = true\n"
                    + "\tnames = [\"x\", \"y\"]\n";
            helper.assertTrue(ConfigFiles.write(server, "config", file, v1) == null,
                    "Schreiben fehlgeschlagen");
            // Ungültiges TOML wird abgewiesen und zerstört kein bestehendes Dokument.
            helper.assertTrue(ConfigFiles.write(server, "config", file, "[broken") != null,
                    "Ungültiges TOML akzeptiert");
            // The file must still hold v1 after the rejected write.
            helper.assertTrue(ConfigFiles.read(server, "config", file).equals(v1),
                    "Datei durch ungültigen Versuch verändert");
            // Die vorige Version wurde gesichert.
            helper.assertTrue(ConfigFiles.write(server, "config", file, v1.replace("5", "7")) == null,
                    "Zweites Schreiben");
            // The second write backs up the previous content; backups returns a non-blank listing
            // for it.
            helper.assertTrue(!ConfigFiles.backups(server, "config", file).isBlank(),
                    "Keine Sicherung");
            // List entries are root and file name separated by a tab.
            helper.assertTrue(ConfigFiles.list(server).contains("config\t" + file),
                    "Datei fehlt in der Liste");
            helper.assertTrue(ConfigFiles.search(server, "zqxunique", 10).contains(file),
                    "Suche findet nichts");

            // Parsen, Metadaten, Freitext-Array, Dokumentbaum.
            ConfigDoc doc = ConfigDoc.parse(file, v1);
            // Four entries: count, mode, flag and names.
            helper.assertTrue(doc != null && doc.entryCount() == 4, "Einträge: " + (doc == null ? -1
                    : doc.entryCount()));
            // Child 0 of the root is the [general] table, and its first child is count.
            ConfigNode count = doc.root.children.get(0).children.get(0);
            // "Range: 1 ~ 10" gives min 1 and max 10.
            helper.assertTrue(count.key.equals("count") && count.min.doubleValue() == 1.0
                    && count.max.doubleValue() == 10.0,
                    "Range nicht erkannt: " + count.key + " " + count.min + " " + count.max
                    + " [" + count.comment + "]");
            helper.assertTrue(Integer.valueOf(3).equals(count.defaultValue), "Standardwert nicht erkannt");
            // Child 1 is mode, whose Allowed Values list has A and B.
            helper.assertTrue(doc.root.children.get(0).children.get(1).allowed.size() == 2,
                    "Allowed Values nicht erkannt");
            helper.assertTrue(!doc.modified(), "Unverändert aber modified");
            // Ungespeicherte Änderungen erhalten Kommentare und die übrige Struktur.
            count.set(9);
            // Child 3 is names, set to a new three-element list.
            doc.root.children.get(0).children.get(3).set(new ArrayList<>(List.of("a", "b", "c")));
            // Two values changed, so modifiedCount is 2.
            helper.assertTrue(doc.modified() && doc.root.modifiedCount() == 2, "Änderungen nicht gezählt");
            String out = doc.serialize();
            helper.assertTrue(out.contains("count = 9") && out.contains("\"c\"")
                    && out.contains("Range: 1 ~ 10"), "Serialisierung: " + out);
            // The serialized output must still be valid TOML.
            helper.assertTrue(ConfigFiles.validate("toml", out) == null, "Ausgabe ungültig");
            // Reset auf den Standardwert.
            count.set(count.defaultValue);
            helper.assertTrue(count.atDefault(), "Reset auf Standard");

            // JSON: geänderte Werte landen in der Ausgabe.
            ConfigDoc json = ConfigDoc.parse("a.json", "{\"a\":{\"b\":1,\"c\":true,\"d\":[1,2]},\"e\":\"x\"}");
            // Sets b inside a to 5 and e to "y"; the output puts a space after each colon.
            json.root.children.get(0).children.get(0).set(5L);
            json.root.children.get(1).set("y");
            String js = json.serialize();
            helper.assertTrue(js.contains("\"b\": 5") && js.contains("\"e\": \"y\""), "JSON: " + js);

            // Properties.
            ConfigDoc props = ConfigDoc.parse("a.properties", "#The port\nport=25565\nname=Test\n");
            // The "#The port" line becomes port's comment.
            props.root.children.get(0).set(1L);
            helper.assertTrue(props.serialize().contains("port=1")
                    && props.root.children.get(0).comment.equals("The port"), "Properties");
        } finally {
            // Deletes the test file, then each backup in the per-file backup folder, then the
            // folder itself.
            Files.deleteIfExists(path);
            if (Files.isDirectory(backups)) {
                try (Stream<Path> s = Files.list(backups)) {
                    for (Path f : s.toList()) {
                        Files.deleteIfExists(f);
                    }
                }
                Files.deleteIfExists(backups);
            }
        }
        helper.succeed();
    }
}
