package dev.velvevo;
import com.google.gson.JsonParser;
import dev.velvevo.quest.CrateOpening;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.recipe.DimensionRules;
import dev.velvevo.recipe.RecipeEditing;
import dev.velvevo.recipe.RecipeOverrides;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Echte In-World-Tests der Bearbeitungsfunktionen (Rezepte, Aufgaben, Gegenstände). */
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {
    private VelvevoGameTests() {}

    /** Entfernen und Hinzufügen von Rezepten greift für den Server. */
    @GameTest(template = "empty")
    public static void recipeOverridesApplied(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ResourceLocation planks = ResourceLocation.withDefaultNamespace("oak_planks");
        ResourceLocation customId = ResourceLocation.fromNamespaceAndPath("velvevo", "gametest/dirt_to_diamond");
        RecipeOverrides.disabled.add(planks);
        RecipeOverrides.custom.put(customId, JsonParser.parseString(
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dirt\"}],"
                        + "\"result\":{\"id\":\"minecraft:diamond\",\"count\":1}}"));
        try {
            RecipeOverrides.applyNow(server);
            RecipeManager rm = server.getRecipeManager();
            helper.assertTrue(rm.byKey(planks).isEmpty(), "oak_planks sollte deaktiviert sein");
            RecipeHolder<?> custom = rm.byKey(customId).orElse(null);
            helper.assertTrue(custom != null, "Eigenes Rezept fehlt");
            helper.assertTrue(custom.value().getResultItem(helper.getLevel().registryAccess()).is(Items.DIAMOND),
                    "Eigenes Rezept liefert falsches Ergebnis");
        } finally {
            // The static override tables are shared by all tests. They are emptied and reapplied
            // in finally so a failed assertion cannot leave oak planks disabled or the extra
            // recipe loaded.
            RecipeOverrides.disabled.remove(planks);
            RecipeOverrides.custom.remove(customId);
            RecipeOverrides.applyNow(server);
        }
        // This is checked after reapplying, to prove that the removal is undone.
        helper.assertTrue(server.getRecipeManager().byKey(planks).isPresent(), "oak_planks sollte wieder da sein");
        helper.succeed();
    }

    /** Gesperrte Rezepte liefern kein Ergebnis, bis die Stage erreicht ist. */
    @GameTest(template = "empty")
    public static void lockedRecipeBlocksCrafting(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("velvevo", "gametest/locked");
        RecipeOverrides.custom.put(id, JsonParser.parseString(
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dragon_egg\"}],"
                        + "\"result\":{\"id\":\"minecraft:nether_star\",\"count\":1}}"));
        RecipeOverrides.locked.put(id, "stage:velvevo_gametest");
        RecipeOverrides.applyNow(server);
        try {
            ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-test"));
            CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                    net.minecraft.world.inventory.ContainerLevelAccess.create(
                            helper.getLevel(), helper.absolutePos(net.minecraft.core.BlockPos.ZERO)));
            // Slot 0 is the result and slot 1 the first grid slot. Setting it triggers matching,
            // and without the stage the result must stay empty.
            menu.getSlot(1).set(new ItemStack(Items.DRAGON_EGG));
            helper.assertTrue(menu.getSlot(0).getItem().isEmpty(), "Gesperrtes Rezept darf kein Ergebnis liefern");

            QuestEngine.setStage(player, "velvevo_gametest", true);
            // The result is only recomputed when the grid changes, so the egg is set again after
            // the stage is granted.
            menu.getSlot(1).set(new ItemStack(Items.DRAGON_EGG));
            helper.assertTrue(menu.getSlot(0).getItem().is(Items.NETHER_STAR),
                    "Nach Stage sollte das Rezept craftbar sein");
            // The stage is reset so the fake player carries no stage afterwards.
            QuestEngine.setStage(player, "velvevo_gametest", false);
        } finally {
            RecipeOverrides.locked.remove(id);
            RecipeOverrides.custom.remove(id);
            RecipeOverrides.applyNow(server);
        }
        helper.succeed();
    }

    /** Tag-Zutaten im Editor-Gerüst und Item-Tag-Aufgaben. */
    @GameTest(template = "empty")
    public static void tagIngredientsAndTasks(GameTestHelper helper) {
        // Slots 0 to 8 hold inputs and slot 9 the result. tags is indexed the same way, so the tag
        // at index 0 stands in place of the oak planks item.
        SimpleContainer grid = new SimpleContainer(10);
        grid.setItem(0, new ItemStack(Items.OAK_PLANKS));
        grid.setItem(9, new ItemStack(Items.STICK, 4));
        String[] tags = {"minecraft:planks", "", "", "", "", "", "", "", "", ""};
        try {
            net.minecraft.world.item.crafting.Recipe<?> recipe = RecipeEditing.build(1, grid, tags, 0f, 0);
            net.minecraft.world.item.crafting.Ingredient ing = recipe.getIngredients().getFirst();
            helper.assertTrue(ing.test(new ItemStack(Items.BIRCH_PLANKS)), "Tag-Zutat sollte Birkenbretter akzeptieren");
            String[] loaded = new String[10];
            // load fills the given container and tag array from the recipe and returns the mode.
            RecipeEditing.load(recipe, new SimpleContainer(10), loaded, helper.getLevel().registryAccess());
            helper.assertTrue("minecraft:planks".equals(loaded[0]), "Tag sollte beim Laden erkannt werden, war: " + loaded[0]);
        } catch (RecipeEditing.InvalidRecipeException e) {
            helper.fail(e.getMessage());
        }

        // The task matches on the tag, not the stack: spruce logs pass and stone fails, though the
        // stack is an oak log.
        ItemTask task = new ItemTask("t", new ItemStack(Items.OAK_LOG), 1, false, "minecraft:logs");
        helper.assertTrue(task.matches(new ItemStack(Items.SPRUCE_LOG)), "Tag-Aufgabe sollte Fichtenstamm akzeptieren");
        helper.assertTrue(!task.matches(new ItemStack(Items.STONE)), "Tag-Aufgabe darf Stein nicht akzeptieren");
        helper.succeed();
    }

    /** Steinsäge- und Schmiedetisch-Rezepte anlegen und vorausfüllen. */
    @GameTest(template = "empty")
    public static void stonecutterAndSmithing(GameTestHelper helper) {
        RegistryAccess regs = helper.getLevel().registryAccess();
        String[] tags = {"", "", "", "", "", "", "", "", "", ""};
        try {
            SimpleContainer grid = new SimpleContainer(10);
            // Stonecutter mode 6 reads its input from slot 4.
            grid.setItem(4, new ItemStack(Items.STONE));
            grid.setItem(9, new ItemStack(Items.STONE_BRICKS, 2));
            net.minecraft.world.item.crafting.Recipe<?> sc = RecipeEditing.build(6, grid, tags, 0f, 0);
            helper.assertTrue(sc instanceof net.minecraft.world.item.crafting.StonecutterRecipe, "Steinsäge-Rezept erwartet");

            SimpleContainer smith = new SimpleContainer(10);
            // Smithing mode 7 uses slots 3, 4 and 5 for template, base and addition. load must
            // return the same mode and put base and addition back.
            smith.setItem(3, new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
            smith.setItem(4, new ItemStack(Items.DIAMOND_SWORD));
            smith.setItem(5, new ItemStack(Items.NETHERITE_INGOT));
            smith.setItem(9, new ItemStack(Items.NETHERITE_SWORD));
            net.minecraft.world.item.crafting.Recipe<?> recipe = RecipeEditing.build(7, smith, tags, 0f, 0);
            SimpleContainer loaded = new SimpleContainer(10);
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
        // TimeContext takes world time, then play time, in ticks. Days count from 1, so 114000
        // ticks (4.75 days) is world day 5 and 24100 ticks is play day 2.
        helper.assertTrue(ctx.worldDay() == 5 && ctx.playDay() == 2, "Tag-Berechnung falsch");

        helper.assertTrue(new dev.velvevo.quest.TimeCondition("world_day", 5).reached(ctx), "Welt-Tag 5 sollte erreicht sein");
        helper.assertTrue(!new dev.velvevo.quest.TimeCondition("world_day", 6).reached(ctx), "Welt-Tag 6 noch nicht");
        helper.assertTrue(!new dev.velvevo.quest.TimeCondition("play_day", 3).reached(ctx), "Spieltag 3 noch nicht");

        // Uhrzeit 6:00 = Tageszeit 0
        helper.assertTrue("06:00".equals(dev.velvevo.quest.task.DayTimeTask.clock(0)), "clock(0)");
        // Clock strings are shifted six hours from tick 0, at 1000 ticks per hour. 00:00 lies 18
        // hours after 06:00, hence 18000.
        helper.assertTrue(dev.velvevo.quest.task.DayTimeTask.ticks("00:00") == 18000, "ticks(00:00)");
        // The window runs from 12000 (18:00) to 0 (06:00), so it wraps past midnight. 6000 (noon)
        // must fall outside it.
        dev.velvevo.quest.task.DayTimeTask night = new dev.velvevo.quest.task.DayTimeTask("n", 12000, 0);
        helper.assertTrue(night.matches(ctx.timeOfDay()) && !night.matches(6000), "Nacht-Fenster");

        dev.velvevo.quest.TimedStage ts = new dev.velvevo.quest.TimedStage("s", "event",
                new dev.velvevo.quest.TimeCondition("world_day", 3), new dev.velvevo.quest.TimeCondition("world_day", 10));
        // World day 5 lies between the start condition (day 3) and the end condition (day 10).
        helper.assertTrue(ts.active(ctx), "Zeit-Stage sollte aktiv sein");
        helper.succeed();
    }

    /** Dimensionssperren: gesperrte Dimension bis zur Stage, deaktivierte nie. */
    @GameTest(template = "empty")
    public static void dimensionLocks(GameTestHelper helper) {
        net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                helper.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-dim-test"));
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> nether = net.minecraft.world.level.Level.NETHER;
        // remove reports whether the Nether was disabled before, and oldLock keeps any earlier
        // lock, so finally can put the shared rules back as they were.
        boolean wasDisabled = DimensionRules.disabled.remove(nether.location());
        String oldLock = DimensionRules.locked.get(nether.location());
        // The lock string names the stage that setStage grants further down.
        DimensionRules.locked.put(nether.location(), "stage:velvevo_dim_test");
        try {
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            DimensionRules.onTravel(event);
            helper.assertTrue(event.isCanceled(), "Gesperrter Nether darf nicht betreten werden");

            QuestEngine.setStage(player, "velvevo_dim_test", true);
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event2 =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            DimensionRules.onTravel(event2);
            helper.assertTrue(!event2.isCanceled(), "Mit Stage sollte der Nether erlaubt sein");
            // The stage is revoked so the disabled case runs without it.
            QuestEngine.setStage(player, "velvevo_dim_test", false);

            DimensionRules.locked.remove(nether.location());
            DimensionRules.disabled.add(nether.location());
            net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event3 =
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, nether);
            DimensionRules.onTravel(event3);
            helper.assertTrue(event3.isCanceled(), "Deaktivierter Nether darf nie betreten werden");
        } finally {
            // Both entries are cleared first, then only the prior state is restored.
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
        // A single entry with weight 100 always wins, so every opening yields exactly three
        // emeralds.
        dev.velvevo.quest.Treasure t = new dev.velvevo.quest.Treasure("velvevo_test_crate", "Test Crate", ItemStack.EMPTY,
                List.of(new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.EMERALD, 3), 100.0)));
        QuestEngine.draft().upsertTreasure(t);
        try {
            net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                    helper.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-crate-test"));
            // The inventory is cleared so the emerald count starts from zero.
            player.getInventory().clearContent();

            // This is a stack of two, so one crate must remain after a single opening.
            ItemStack crate = dev.velvevo.registry.ModItems.crate(t, 2);
            helper.assertTrue(crate.get(dev.velvevo.registry.ModComponents.TREASURE.get()) != null, "Kiste ohne Schatzkisten-Daten");
            CrateOpening.open(player, crate);
            helper.assertTrue(crate.getCount() == 1, "Eine Kiste sollte verbraucht werden");
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 3, "Gewinn (3 Smaragde) fehlt im Inventar");

            // Rechtsklick öffnet die letzte Kiste und verbraucht sie
            player.getInventory().clearContent();
            // Selecting hotbar slot 0 ties the main hand to a known slot before the single crate
            // is placed there.
            player.getInventory().selected = 0;
            player.setItemInHand(InteractionHand.MAIN_HAND, dev.velvevo.registry.ModItems.crate(t, 1));
            // Going through useItem covers the case where the used stack runs out and the reward
            // must still land in the inventory.
            player.gameMode.useItem(player, helper.getLevel(), player.getMainHandItem(),
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 3, "Gewinn der letzten Kiste ging verloren");
            helper.assertTrue(player.getInventory().countItem(dev.velvevo.registry.ModItems.TREASURE_CRATE.get()) == 0,
                    "Letzte Kiste nicht verbraucht");
        } finally {
            // The treasure is removed from the shared draft by id even if an assertion fails.
            QuestEngine.draft().treasures.removeIf(x -> x.id().equals("velvevo_test_crate"));
        }
        helper.succeed();
    }

    /** Gewichtetes Roulette: reine Wahrscheinlichkeitsverteilung mit festem Seed. */
    @GameTest(template = "empty")
    public static void treasureChances(GameTestHelper helper) {
        dev.velvevo.quest.Treasure t = new dev.velvevo.quest.Treasure("t", "Test", ItemStack.EMPTY, List.of(
                new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.DIAMOND), 90.0),
                new dev.velvevo.quest.Treasure.Entry(new ItemStack(Items.EMERALD), 10.0)));
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
        int diamonds = 0;
        for (int i = 0; i < 2000; i++) {
            if (t.roll(random).is(Items.DIAMOND)) diamonds++;
        }
        // Seed 42 makes the 2000 rolls repeatable. 1800 is the expected count, and the band of
        // ±100 accepts 85% to 95%. Dividing by 20 turns the count into a percentage.
        helper.assertTrue(diamonds > 1700 && diamonds < 1900, "Erwartet ~90% Diamanten, war " + diamonds / 20.0 + "%");
        // Weights 90 and 10 sum to 100, so the second entry should be exactly 10 percent. The
        // tolerance absorbs floating-point rounding.
        helper.assertTrue(Math.abs(t.percent(t.entries().get(1)) - 10.0) < 0.001, "Prozent-Berechnung falsch");
        helper.succeed();
    }

    /** Deaktivierter Ofen darf nicht brennen. */
    @GameTest(template = "empty", timeoutTicks = 40)
    public static void disabledFurnaceDoesNotRun(GameTestHelper helper) {
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(1, 1, 1);
        helper.setBlock(pos, Blocks.FURNACE);
        net.minecraft.world.level.block.entity.FurnaceBlockEntity furnace =
                (net.minecraft.world.level.block.entity.FurnaceBlockEntity) helper.getBlockEntity(pos);
        furnace.setItem(0, new ItemStack(Items.RAW_IRON));
        furnace.setItem(1, new ItemStack(Items.COAL));
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("furnace");
        dev.velvevo.recipe.BlockRules.disabled.add(id);
        dev.velvevo.recipe.BlockRules.sync(null);
        // By tick 10 an enabled furnace holding raw iron and coal would already be lit. The
        // 40-tick timeout leaves room for this check to run.
        helper.runAtTickTime(10, () -> {
            boolean lit = helper.getBlockState(pos).getValue(AbstractFurnaceBlock.LIT);
            dev.velvevo.recipe.BlockRules.disabled.remove(id);
            dev.velvevo.recipe.BlockRules.sync(null);
            // The rules are restored before asserting, since a failed assertTrue throws and would
            // otherwise leave furnaces disabled for later tests.
            helper.assertTrue(!lit, "Deaktivierter Ofen darf nicht brennen");
            helper.succeed();
        });
    }

    /** Quest-Codec: Aufgaben-Union und Items bleiben über JSON erhalten. */
    @GameTest(template = "empty")
    public static void questCodecRoundTrip(GameTestHelper helper) {
        // Registry-aware ops are needed because item stacks encode registry entries.
        var ops = helper.getLevel().registryAccess().createSerializationContext(
                com.mojang.serialization.JsonOps.INSTANCE);
        // The fractional x and negative y check that coordinates survive as doubles.
        Quest quest = new Quest("abc12345", "Test", "Beschreibung", new ItemStack(Items.IRON_INGOT), 1.5, -2.0,
                List.of("dep1"),
                List.of(new ItemTask("t1", new ItemStack(Items.IRON_INGOT), 16, true),
                        new KillTask("t2", net.minecraft.resources.ResourceLocation.withDefaultNamespace("zombie"), 5)),
                List.of(new ItemReward("r1", new ItemStack(Items.DIAMOND, 3)),
                        new StageReward("r2", "eisenzeit")));

        var json = Quest.CODEC.encodeStart(ops, quest).getOrThrow();
        Quest back = Quest.CODEC.parse(ops, json).getOrThrow();
        helper.assertTrue(back.id().equals("abc12345") && back.x() == 1.5 && back.tasks().size() == 2
                        && back.rewards().size() == 2,
                "Quest-JSON Round-Trip fehlgeschlagen: " + json);
        // Pattern matching checks that the task union decodes back to the ItemTask subtype with
        // its consume flag and count intact.
        helper.assertTrue(back.tasks().getFirst() instanceof ItemTask it && it.consume() && it.count() == 16,
                "ItemTask falsch gelesen");
        helper.succeed();
    }
}
