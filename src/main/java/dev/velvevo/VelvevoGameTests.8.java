package dev.velvevo;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.velvevo.admin.AdminPanel;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.ScanEngine;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.Task;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test puts temporary chapters into a live quest book and takes them out again in a finally
 * block. Each add or remove is followed by reindex so lookups by quest id stay in step with the
 * chapter list.
 */
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /**
     * Der „Stimmt wirklich?"-Check der Admin-UI, gegen die ECHTE Welt: ein
     * Befehlsblock ist nirgends craftbar, ein Rezept für Holzbretter existiert.
     */
    @GameTest(template = "empty")
    public static void progressionCheckImpossibleTasks(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        CraftTask egg = new CraftTask("ct1",
                new ItemStack(Items.COMMAND_BLOCK), 1, "");
        CraftTask planks = new CraftTask("ct2",
                new ItemStack(Items.OAK_PLANKS), 1, "");
        MineTask badBlock = new MineTask("mt1", "nomod:nothing", 1);
        // "nomod" is an unregistered namespace, so both the block and the dimension must be
        // reported as unknown.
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
        // The chapter goes into the draft book, because AdminPanel.check must find these quest ids
        // there for the assertions below to hold.
        QuestBook book = QuestEngine.draft();
        book.chapters.add(chapter);
        // Without reindex the new quest ids would not be found by lookup.
        book.reindex();
        try {
            java.util.List<AdminPanel.Issue> issues = AdminPanel.check(server);
            java.util.function.BiPredicate<String, String> has = (key, quest) ->
                    issues.stream().anyMatch(i -> i.key().equals(key) && i.targetId().equals(quest));
            helper.assertTrue(has.test("craft_no_recipe", "chkq0001"),
                    "Befehlsblock ohne Rezept nicht erkannt");
            // Planks have a normal recipe, so they must raise neither a no-recipe nor a
            // wrong-machine issue.
            helper.assertTrue(!has.test("craft_no_recipe", "chkq0002")
                            && !has.test("craft_other_machine", "chkq0002"),
                    "Holzbretter fälschlich als unmöglich gemeldet");
            helper.assertTrue(has.test("unknown_block", "chkq0003")
                            && has.test("unknown_dimension", "chkq0003"),
                    "Unbekannter Block/Dimension nicht erkannt");
        } finally {
            book.chapters.remove(chapter);
            // Reindexing after removal drops the test quests from the index as well.
            book.reindex();
        }
        helper.succeed();
    }

    /** Scan-Aufgabe: natürliche vs. gesetzte Blöcke, Eier, Codec-Roundtrip. */
    @GameTest(template = "empty")
    public static void scanTask(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-scan-test"));
        ScanTask blockTask = new ScanTask("sb", "block", "minecraft:stone", 2, 2, true);
        ScanTask mobTask = new ScanTask("sm", "entity", "minecraft:cow", 1, 2, true);

        // Codec-Roundtrip.
        JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, blockTask).getOrThrow();
        // The round trip has to rebuild an equal task; any field the codec drops breaks this.
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(blockTask),
                "Codec verliert Scan-Aufgabe");

        Quest quest = new Quest("scanq001", "Scan", "", ItemStack.EMPTY, 0, 0,
                java.util.List.of(), java.util.List.of(blockTask, mobTask), java.util.List.of());
        Chapter chapter = new Chapter("scanch", "Scan test", ItemStack.EMPTY, java.util.List.of(quest));
        // Scan progress is recorded against the live book, not the draft one.
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        try {
            BlockPos p1 = helper.absolutePos(new BlockPos(0, 1, 0));
            BlockPos p2 = helper.absolutePos(new BlockPos(1, 1, 0));
            BlockPos p3 = helper.absolutePos(new BlockPos(2, 1, 0));
            BlockState stone = Blocks.STONE.defaultBlockState();
            // All three blocks are plain stone. The placed marker on p2 is the only thing that
            // sets it apart.
            for (BlockPos p : java.util.List.of(p1, p2, p3)) level.setBlockAndUpdate(p, stone);
            // p2 wird als gesetzter Block markiert (simuliert Spielerplatzierung).
            ScanEngine.markPlaced(level, p2, true);

            // The same position scanned twice must give ALREADY the second time. Progress counts
            // distinct positions, not scan calls.
            helper.assertTrue(ScanEngine.scan(player, null, stone, p1) == ScanEngine.Result.OK,
                    "Natürlicher Block zählt nicht");
            helper.assertTrue(ScanEngine.scan(player, null, stone, p1) == ScanEngine.Result.ALREADY,
                    "Gleicher Block zählt doppelt");
            helper.assertTrue(ScanEngine.scan(player, null, stone, p2) == ScanEngine.Result.PLACED,
                    "Gesetzter Block zählt");
            helper.assertTrue(ScanEngine.scan(player, null, stone, p3) == ScanEngine.Result.OK,
                    "Zweiter natürlicher Block zählt nicht");
            // Only the two OK scans (p1 and p3) count. The ALREADY repeat and the PLACED block on
            // p2 add nothing, so 2 is expected.
            helper.assertTrue(QuestEngine.progress(player).taskProgress("scanq001", "sb") == 2,
                    "Block-Scans falsch gezählt");

            // Spawn-Ei (markierte Kuh) zählt NICHT; wilde Kuh zählt.
            Cow eggCow = EntityType.COW.create(level);
            // This persistent-data key is how a spawn-egg mob is told apart from a natural one. It
            // must match the key ScanEngine reads.
            eggCow.getPersistentData().putBoolean("velvevo_unnatural", true);
            Cow wildCow = EntityType.COW.create(level);
            // Entity scans pass a null block state and block scans pass a null entity. Reusing p1
            // here shows entity scans are not rejected as ALREADY for a block position scanned
            // before.
            helper.assertTrue(ScanEngine.scan(player, eggCow, null, p1) == ScanEngine.Result.UNNATURAL,
                    "Spawn-Ei-Kuh zählt");
            helper.assertTrue(ScanEngine.scan(player, wildCow, null, p1) == ScanEngine.Result.OK,
                    "Wilde Kuh zählt nicht");
            // The quest completes only when both tasks are done: two stone scans and the single
            // wild cow.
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
        ServerLevel level = helper.getLevel();
        // A random UUID gives each run a fresh fake player, so no stages or progress carry over
        // from other tests.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-item-test"));
        dev.velvevo.recipe.IdRuleSet rules = dev.velvevo.recipe.IdRuleSet.ITEMS;
        net.minecraft.resources.ResourceLocation helmet =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("iron_helmet");
        net.minecraft.resources.ResourceLocation bread =
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("bread");
        // This changes the shared ITEMS rule set for the whole server. The finally block must undo
        // both entries, or later tests see a disabled helmet and locked bread.
        rules.disabled.add(helmet);
        rules.locked.put(bread, "stage:velvevo_test_bread");
        try {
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
            helper.assertTrue(dev.velvevo.recipe.ItemRules.blockedReason(player, new ItemStack(Items.BREAD)) == null,
                    "Brot trotz Stage blockiert");
            // Rüstungsslot: Helm-Slot (Index 5) nimmt den gesperrten Helm nicht an.
            net.minecraft.world.inventory.Slot headSlot = player.inventoryMenu.getSlot(5);
            helper.assertTrue(!headSlot.mayPlace(new ItemStack(Items.IRON_HELMET)),
                    "Rüstungsslot nimmt deaktivierten Helm an");
            helper.assertTrue(headSlot.mayPlace(new ItemStack(Items.LEATHER_HELMET)),
                    "Rüstungsslot lehnt erlaubten Helm ab");
            // Werfer-Auswahl: der deaktivierte Helm wird nicht angezogen.
            net.minecraft.world.entity.EntitySelector.MobCanWearArmorEntitySelector pickup =
                    new net.minecraft.world.entity.EntitySelector.MobCanWearArmorEntitySelector(
                            new ItemStack(Items.IRON_HELMET));
            // This selector decides whether a dispensed armour piece may be equipped on an entity.
            // A disabled helmet must be refused.
            helper.assertTrue(!pickup.test(player),
                    "Werfer zieht deaktivierten Helm an");
            // Trägt ihn schon: checkArmor nimmt ihn ab und legt ihn ins Inventar.
            player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new ItemStack(Items.IRON_HELMET));
            // checkArmor must take the disabled helmet off and put exactly one into the inventory.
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
        Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> sharp =
                reg.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SHARPNESS);

        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        ItemStack damaged = sword.copy();
        // Half of max damage. The fresh sword must pass the 100 threshold and this damaged copy
        // must fail it.
        damaged.setDamageValue(sword.getMaxDamage() / 2);
        ItemStack sharp3 = sword.copy();
        sharp3.enchant(sharp, 3);

        dev.velvevo.quest.task.ItemConditions full = new dev.velvevo.quest.task.ItemConditions(
                100, "any", java.util.Map.of(), "");
        helper.assertTrue(full.matches(sword) && !full.matches(damaged),
                "Haltbarkeit 100% falsch geprüft");

        dev.velvevo.quest.task.ItemConditions enchanted = new dev.velvevo.quest.task.ItemConditions(
                0, "enchanted", java.util.Map.of(), "");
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
        helper.assertTrue(spec.matches(sharp3) && !spec.matches(sword)
                        && !spec4.matches(sharp3),
                "Bestimmte Verzauberung falsch geprüft");

        dev.velvevo.quest.task.ItemConditions named = new dev.velvevo.quest.task.ItemConditions(
                0, "any", java.util.Map.of(), "Excalibur");
        ItemStack renamed = sword.copy();
        renamed.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal("Excalibur"));
        helper.assertTrue(named.matches(renamed) && !named.matches(sword),
                "Name falsch geprüft");

        // ItemTask mit Bedingungen + Codec-Roundtrip.
        dev.velvevo.quest.task.ItemTask task = new dev.velvevo.quest.task.ItemTask(
                "t", sword, 1, false, "", spec);
        helper.assertTrue(task.matches(sharp3) && !task.matches(sword),
                "ItemTask ignoriert Bedingungen");
        // Registry-aware ops are needed, because the ItemStack inside ItemTask carries enchantment
        // holders that plain JsonOps cannot encode.
        var ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonElement json = dev.velvevo.quest.task.ItemTask.CODEC.codec()
                .encodeStart(ops, task).getOrThrow();
        dev.velvevo.quest.task.ItemTask back = dev.velvevo.quest.task.ItemTask.CODEC.codec()
                .parse(ops, json).getOrThrow();
        // Only the conditions are compared after the round trip; they are the part this test
        // checks.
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
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), "velvevo-fluid-test"));

        // ft1 consumes and ft2 passes through; both target lava. ft3 names only a tag and leaves
        // the fluid id empty.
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
            // "minecraft:flowing_water" is in the water tag, so it must match a tag-only filter;
            // lava must not.
            helper.assertTrue(dev.velvevo.port.FluidPortBlockEntity.fluidMatches(
                            "minecraft:flowing_water", "", "minecraft:water")
                            && !dev.velvevo.port.FluidPortBlockEntity.fluidMatches(
                            "minecraft:lava", "", "minecraft:water"),
                    "Fluid-Tag falsch geprüft");

            net.minecraft.world.level.block.Block block = dev.velvevo.registry.ModBlocks.FLUID_PORT.get();
            // These are relative positions. p1 and p2 are adjacent along x, so port 2 has port 1
            // as its neighbour. p3 sits two blocks away on z and touches neither.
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
            // The owner is set before binding, since port amounts are credited to the owner's
            // progress.
            for (dev.velvevo.port.FluidPortBlockEntity be : java.util.List.of(be1, be2, be3))
                be.setOwner(player);

            // Ungebundener Port ohne Abnehmer nimmt nichts an.
            helper.assertTrue(be3.accept("minecraft:water", 1000, true, null) == 0,
                    "Ungebundener Port ohne Abnehmer darf nichts annehmen");
            // Binding happens only after the unbound check, which needs port 3 to still have no
            // task.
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
            // Port 2 passes through rather than consuming, so its 1000 mB is also credited to the
            // neighbouring port 1: 2000 + 1000 = 3000, which is exactly ft1's amount.
            helper.assertTrue(in2.fill(new net.neoforged.neoforge.fluids.FluidStack(lava, 1000),
                            exec) == 1000 && be2.total() == 1000 && be1.total() == 3000,
                    "Durchleit-Port leitet nicht weiter");
            // Port 3 (Tag): ein Wassereimer wird per Interaktion hineingeleert.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(Items.WATER_BUCKET));
            // Emptying a water bucket moves 1000 mB. That exceeds ft3's 500, and the hand must
            // hold an empty bucket afterwards.
            net.neoforged.neoforge.fluids.FluidUtil.interactWithFluidHandler(
                    player, net.minecraft.world.InteractionHand.MAIN_HAND, level,
                    helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            helper.assertTrue(be3.total() == 1000 && player.getMainHandItem().is(Items.BUCKET),
                    "Eimer wird nicht in den Port geleert");

            // Fortschritt zählt nur für die passende Aufgabe: ft1 gehört zu
            // fluidq1, nicht zu fluidq2.
            QuestEngine.onPortAmount(player, "fluidq1", "ft1", 3000, kind);
            // Same task id and amount, but under fluidq2. Progress is keyed by quest and task
            // together, so this call must leave fluidq2/ft1 at 0.
            QuestEngine.onPortAmount(player, "fluidq2", "ft1", 3000, kind);
            helper.assertTrue(progress.isCompleted("fluidq1") && progress.taskProgress("fluidq2", "ft1") == 0,
                    "Falsche Fluid-Aufgabe gezählt");
            // 1000 mB against a 500 target completes the tag-based quest.
            QuestEngine.onPortAmount(player, "fluidq3", "ft3", 1000, kind);
            helper.assertTrue(progress.isCompleted("fluidq3"), "Tag-Aufgabe nicht abgeschlossen");

            // Belohnung → Bank; Port 3 (Ausgabe) zapft mit leerem Eimer ab.
            QuestEngine.claim(player, "fluidq1");
            // The 5000 mB reward lands in the player's fluid bank, keyed by fluid id, not in any
            // port.
            helper.assertTrue(progress.fluidBank.getOrDefault("minecraft:lava", 0L) == 5000,
                    "Fluid-Belohnung nicht in der Bank: " + progress.fluidBank);
            // Only the MODE property of the port's state is switched to OUTPUT. Flag 3 sends a
            // block update and syncs the change to clients.
            level.setBlock(helper.absolutePos(p3),
                    level.getBlockState(helper.absolutePos(p3))
                            .setValue(dev.velvevo.energy.EnergyPortBlock.MODE,
                                    dev.velvevo.energy.EnergyPortBlock.Mode.OUTPUT), 3);
            // The handler is looked up again after the mode change, so it reflects OUTPUT and not
            // the earlier input behaviour.
            var out = level.getCapability(cap, helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            // Output nimmt NICHTS entgegen …
            helper.assertTrue(out.fill(new net.neoforged.neoforge.fluids.FluidStack(lava, 1000), exec) == 0,
                    "Output nimmt etwas an");
            // … gibt aber Bank-Fluid ab.
            var drained = out.drain(1000, exec);
            // Draining 1000 mB comes straight out of the bank: 5000 → 4000. The bucket below takes
            // another 1000 → 3000.
            helper.assertTrue(drained.getFluid() == lava && drained.getAmount() == 1000
                            && progress.fluidBank.get("minecraft:lava") == 4000,
                    "Output gibt keine Bank-Flüssigkeit ab");
            // Echter Eimer via Interaktion: leerer Eimer → wird lava_bucket.
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(Items.BUCKET));
            net.neoforged.neoforge.fluids.FluidUtil.interactWithFluidHandler(
                    player, net.minecraft.world.InteractionHand.MAIN_HAND, level,
                    helper.absolutePos(p3), net.minecraft.core.Direction.UP);
            helper.assertTrue(player.getMainHandItem().is(Items.LAVA_BUCKET)
                            && progress.fluidBank.get("minecraft:lava") == 3000,
                    "Eimer wird nicht aus der Bank gefüllt");
        } finally {
            // The fake player's quest state and the whole fluid bank are wiped, so repeated runs
            // start from zero.
            for (String q : java.util.List.of("fluidq1", "fluidq2", "fluidq3")) progress.resetQuest(q);
            progress.fluidBank.clear();
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

}
