package dev.velvevo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.velvevo.admin.AdminPanel;
import dev.velvevo.compat.Compat;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StressReward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.TravelTask;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.recipe.RecipeForm;
import dev.velvevo.recipe.RecipePlaceholders;
import dev.velvevo.registry.ModItems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Game tests on real server worlds.
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /**
     * The admin check finds a dependency cycle, a blocked quest, a missing quest and
     * loot box and a never-granted stage, without a false alarm on a sound quest;
     * actions, statistics and the player list also work for an offline player.
     * Runs on the draft book.
     */
    @GameTest(template = "empty")
    public static void adminPanel(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        QuestBook draft = QuestEngine.draft();
        // Alpha and Beta require each other, which forms the cycle both must be reported for.
        Quest a = new Quest("admA0001", "Alpha", "", ItemStack.EMPTY, 0, 0, List.of("admB0001"),
                List.of(new CheckmarkTask("t")), List.of());
        Quest b = new Quest("admB0001", "Beta", "", ItemStack.EMPTY, 0, 0, List.of("admA0001"),
                List.of(new CheckmarkTask("t")), List.of());
        // gone0000 is in no chapter and the loot box "nope" does not exist, so this one quest must
        // raise both missing_dep and missing_treasure.
        Quest c = new Quest("admC0001", "Gamma", "", ItemStack.EMPTY, 0, 0, List.of("gone0000"),
                List.of(new CheckmarkTask("t")), List.of(new TreasureReward("r", "nope", 1, true)));
        // Delta requires Alpha, which sits in the Alpha/Beta cycle, so Delta can never open and
        // must be reported as blocked.
        Quest d = new Quest("admD0001", "Delta", "", ItemStack.EMPTY, 0, 0, List.of("admA0001"),
                List.of(new CheckmarkTask("t")), List.of());
        // Easy has no dependencies, so no issue of severity 0 may name it.
        Quest e = new Quest("admE0001", "Easy", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("t")), List.of());
        Chapter chapter = new Chapter("admch001", "Admin test", ItemStack.EMPTY, List.of(a, b, c, d, e));
        // No code ever grants this stage, so the check must report it by name in the issue's first
        // argument.
        chapter.requires.add("stage:velvevo_never_given_stage");
        draft.chapters.add(chapter);
        // The book is reindexed after every change to its chapters, before anything looks quests
        // up.
        draft.reindex();
        // A random UUID has no saved progress, so all state starts empty.
        UUID offline = UUID.randomUUID(); // never joined the server
        // The finally block removes the test chapter from the draft even when an assert throws, so
        // later tests do not see it.
        try {
            List<AdminPanel.Issue> issues = AdminPanel.check(server);
            java.util.function.BiPredicate<String, String> has = (key, quest) -> issues.stream()
                    .anyMatch(i -> i.key().equals(key) && i.targetId().equals(quest));
            helper.assertTrue(has.test("cycle", "admA0001") && has.test("cycle", "admB0001"), "Kreis nicht erkannt");
            helper.assertTrue(has.test("blocked", "admD0001"), "Blockierte Quest nicht erkannt");
            helper.assertTrue(has.test("missing_dep", "admC0001")
                    && has.test("missing_treasure", "admC0001"), "Fehlende Quest/Loot-Box nicht erkannt");
            helper.assertTrue(issues.stream().anyMatch(i -> i.key().equals("stage_never_granted")
                    && ((String) i.args().getFirst()).equals("velvevo_never_given_stage")), "Nie vergebene Stage nicht erkannt");
            helper.assertTrue(issues.stream().noneMatch(i -> i.targetId().equals("admE0001") && i.severity() == 0),
                    "Fehlalarm");

            AdminPanel.action(server, offline, "complete", "admE0001");
            AdminPanel.action(server, offline, "stage_add", "velvevo_admin_stage");
            PlayerProgress progress = QuestEngine.progress(server, offline);
            helper.assertTrue(progress.isCompleted("admE0001") && progress.stages.contains("velvevo_admin_stage"),
                    "Aktion für Offline-Spieler fehlgeschlagen");

            var stats = AdminPanel.stats(server);
            boolean counted = false;
            for (var ct : stats.getList("Chapters", Tag.TAG_COMPOUND)) {
                var chap = (CompoundTag) ct;
                if (!chap.getString("Id").equals("admch001")) continue;
                for (var qt : chap.getList("Quests", Tag.TAG_COMPOUND)) {
                    var q = (CompoundTag) qt;
                    // At least one, not exactly one, because other players' completions count too.
                    if (q.getString("Id").equals("admE0001") && q.getInt("Done") >= 1) counted = true;
                }
            }
            helper.assertTrue(counted, "Statistik zählt den abgeschlossenen Quest nicht");
            boolean listed = false;
            for (var pt : AdminPanel.players(server).getList("Players", Tag.TAG_COMPOUND))
                if (((CompoundTag) pt).getString("Id").equals(offline.toString())) listed = true;
            helper.assertTrue(listed, "Spieler fehlt in der Liste");

            AdminPanel.action(server, offline, "reset_all", "");
            // This reuses the progress object read before the reset, so reset_all must clear that
            // instance in place rather than replace it.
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
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-travel-test"));
        TravelTask walk = new TravelTask("tv_walk", "walk", 5L);
        TravelTask boat = new TravelTask("tv_boat", "boat", 3L);
        TravelTask any = new TravelTask("tv_any", "any", 8L);
        UseItemTask pearl = new UseItemTask("tu_pearl", new ItemStack(Items.ENDER_PEARL), 2L, "");
        Quest quest = new Quest("travelq1", "Travel", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(walk, boat, any, pearl), List.of(), TimeCondition.ALWAYS, Map.of(), Map.of());
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow();
        // Index 1 is the boat task, so the codec must keep the task order.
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
            // Distance only reaches task progress on a flush. Without it, the assert below would
            // still see 0.
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_walk") == 3L,
                    "Sprinten zählt nicht zu Fuß: " + progress.taskProgress("travelq1", "tv_walk"));
            helper.assertTrue(progress.taskProgress("travelq1", "tv_boat") == 0L, "Sprinten zählt als Boot");
            // The 150 cm plus the 50 cm carried over make 200 cm, which is 2 blocks, so walking
            // goes from 3 to 5.
            QuestEngine.onStat(player, stats.get(Stats.WALK_ONE_CM), 150);
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_walk") == 5L, "Rest-Zentimeter gehen verloren");

            QuestEngine.onStat(player, stats.get(Stats.BOAT_ONE_CM), 300);
            QuestEngine.onStat(player, stats.get(Stats.FALL_ONE_CM), 5000);
            QuestEngine.onStat(player, stats.get(Stats.FLY_ONE_CM), 5000);
            QuestEngine.flushTravel(player);
            helper.assertTrue(progress.taskProgress("travelq1", "tv_boat") == 3L, "Boot zählt nicht");
            // Walking 5 plus boat 3 already reach 8. The 5000 cm each of falling and flying must
            // not push tv_any past 8.
            helper.assertTrue(progress.taskProgress("travelq1", "tv_any") == 8L,
                    "Beliebig falsch: " + progress.taskProgress("travelq1", "tv_any"));

            // A snowball use must leave the ender pearl task at 0.
            QuestEngine.onStat(player, Stats.ITEM_USED.get(Items.SNOWBALL), 1);
            helper.assertTrue(progress.taskProgress("travelq1", "tu_pearl") == 0L, "Falsches Item gezählt");
            // Two pearl uses reach the goal of 2 and, with every travel task already full,
            // complete the quest without a flush.
            QuestEngine.onStat(player, Stats.ITEM_USED.get(Items.ENDER_PEARL), 1);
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
        MinecraftServer server = helper.getLevel().getServer();
        // The registry-aware context lets recipe codecs resolve items and tags from the server's
        // registries.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        java.util.Map<String, Integer> perType = new java.util.HashMap<>();
        java.util.List<String> failures = new java.util.ArrayList<>();
        java.util.Set<String> types = new java.util.TreeSet<>();
        int checked = 0;
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            ResourceLocation serId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer());
            if (typeId == null || serId == null) continue;
            String key = serId.toString();
            // merge returns the new count, so only the first two recipes per serializer are
            // checked. The third minecraft:crafting_shaped recipe gets count 3 and is skipped. The
            // count also rises for recipes later skipped because they fail to encode.
            if (perType.merge(key, 1, Integer::sum) > 2) continue; // spot check per serializer
            JsonElement enc;
            // a crashing third-party codec must not abort the loop over other mods' recipes
            try {
                var r = Recipe.CODEC.encodeStart(ops, holder.value()).result();
                if (r.isEmpty() || !r.get().isJsonObject()) continue;
                enc = r.get();
            } catch (Throwable t) { continue; }
            types.add(key);
            JsonObject original = enc.getAsJsonObject();
            // enumerate the list paths once (per-leaf paths collapse to their list)
            RecipeForm probe = new RecipeForm(original.deepCopy());
            java.util.Set<List<Object>> lists = new java.util.LinkedHashSet<>();
            for (RecipeForm.Leaf leaf : probe.leaves())
                if (leaf.inList() && leaf.path().size() >= 2)
                    lists.add(new ArrayList<>(leaf.path().subList(0, leaf.path().size() - 1)));
            for (RecipeForm.Row row : probe.rows)
                if (row.kind() == RecipeForm.Kind.SLOTS) lists.add(row.path());
            for (List<Object> list : lists) {
                // Paths that are not arrays, or are already empty, have nothing to drain.
                if (!(probe.get(list) instanceof JsonArray arr) || arr.isEmpty()) continue;
                checked++;
                // drain the whole list from the end
                RecipeForm form = new RecipeForm(original.deepCopy());
                // The memory is built from the untouched original so it knows every removed value.
                RecipePlaceholders.Memory mem = new RecipePlaceholders.Memory(original);
                int n = arr.size();
                // Entries are removed from the highest index down, so the indices still to be
                // removed never shift. Removing index 0 first would move every later entry down
                // one place.
                for (int i = n - 1; i >= 0; i--) {
                    List<Object> p = new ArrayList<>(list);
                    p.add(i);
                    // The memory is told before the entry is removed, so it can still read the
                    // value at that path. Swapping these two calls would hand it the gap instead.
                    mem.onRemove(form, p);
                    form.remove(p);
                }
                // Either flag value filling the form counts as success.
                boolean ok = RecipePlaceholders.fill(form, mem, false, ops).isPresent()
                        || RecipePlaceholders.fill(form, mem, true, ops).isPresent();
                if (!ok) failures.add(key + " " + holder.id() + " empty " + list);

                // remove only the last entry: the recipe must stay valid or be fillable
                if (n >= 1) {
                    RecipeForm f2 = new RecipeForm(original.deepCopy());
                    RecipePlaceholders.Memory m2 = new RecipePlaceholders.Memory(original);
                    List<Object> p = new ArrayList<>(list);
                    p.add(n - 1);
                    m2.onRemove(f2, p);
                    f2.remove(p);
                    boolean valid;
                    try {
                        valid = Recipe.CODEC.parse(ops, f2.json).result().isPresent();
                    } catch (Throwable t) {
                        valid = false; // a parse crash in a mod recipe counts as invalid
                    }
                    // The fill with true is only tried when the shortened recipe no longer parses.
                    if (!valid && RecipePlaceholders.fill(f2, m2, true, ops).isEmpty())
                        failures.add(key + " " + holder.id() + " remove-one " + list);
                }
            }
        }
        Velvevo.LOGGER.info("Placeholder check: {} recipe types, {} lists checked, {} failures",
                types.size(), checked, failures.size());
        Velvevo.LOGGER.info("Placeholder types: {}", types);
        for (String f : failures) Velvevo.LOGGER.warn("Placeholder failure: {}", f);
        // getFirst throws on an empty list, hence the guard.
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
        StressTask task = new StressTask("st1", 512, 32, 3);
        JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, task).getOrThrow();
        Task back = Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // This needs value equality on the task, since a round trip yields a new object.
        helper.assertTrue(back.equals(task), "Codec verliert SU-Aufgabe");

        Quest quest = new Quest("stressq1", "Stress", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(task), List.of());
        Chapter chapter = new Chapter("stressch", "Stress test", ItemStack.EMPTY, List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        try {
            List<QuestEngine.StressTarget> targets = QuestEngine.stressTargets(player);
            // Only the first target is checked, so no other open stress task may come before this
            // one.
            QuestEngine.StressTarget target = targets.isEmpty() ? null : targets.getFirst();
            helper.assertTrue(target != null && target.task().su() == 512, "Offene SU-Aufgabe nicht gefunden");
            helper.assertTrue(QuestEngine.stressTarget(player, "stressq1", "st1") != null,
                    "Bindung an SU-Aufgabe nicht möglich");

            // the reward amount is SU times duration
            StressReward reward = new StressReward("sr", 256, 600);
            JsonElement rj = Reward.CODEC.encodeStart(JsonOps.INSTANCE, reward).getOrThrow();
            helper.assertTrue(Reward.CODEC.parse(JsonOps.INSTANCE, rj).getOrThrow().equals(reward)
                    && reward.amount() == 256L * 600, "SU-Belohnung falsch");
            // Three stress calls match the last constructor argument of the task, 3, and must
            // complete the quest.
            for (int i = 0; i < 3; i++) QuestEngine.onStress(player, "stressq1", "st1");
            helper.assertTrue(QuestEngine.progress(player).isCompleted("stressq1"), "SU-Aufgabe nach 3 Sekunden nicht erledigt");
            // A completed stress task must drop out of the target list.
            helper.assertTrue(QuestEngine.stressTargets(player).isEmpty(), "Erledigte SU-Aufgabe noch offen");

            // The stress port is only checked when the compat check passes.
            if (dev.velvevo.compat.Compat.create()) {
                // This converts a position relative to the test structure into a world position.
                BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("velvevo", "stress_port"));
                level.setBlockAndUpdate(pos, block.defaultBlockState());
                BlockEntity be = level.getBlockEntity(pos);
                // The block entity is matched by simple class name, so renaming that class breaks
                // this test.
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
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-book-test"));
        Quest q1 = new Quest("bookq001", "A", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("c1")), List.of());
        Quest q2 = new Quest("bookq002", "B", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("c2")), List.of());
        Chapter chapter = new Chapter("bookch", "Book test", ItemStack.EMPTY, List.of(q1, q2));
        QuestBook book = QuestEngine.book();
        // The book is emptied so only these two quests count, which makes one completion exactly
        // 50 %. The saved chapters go back in the finally block.
        var saved = new java.util.ArrayList<>(book.chapters);
        book.chapters.clear();
        book.chapters.add(chapter);
        book.reindex();
        try {
            ItemStack questBook = new ItemStack(ModItems.QUEST_BOOK.get());
            player.getInventory().setItem(0, questBook);
            // nothing done yet
            QuestEngine.updateQuestBooks(player);
            helper.assertTrue(ModItems.QuestBookItem.tier(questBook) == 0, "Neues Buch nicht Stufe 0");
            // one of two quests done
            QuestEngine.progress(player).completed.add("bookq001");
            QuestEngine.updateQuestBooks(player);
            // At these three points the tier equals progress divided by 10: 0→0, 50→5, 100→10.
            helper.assertTrue(ModItems.QuestBookItem.progress(questBook) == 50
                    && ModItems.QuestBookItem.tier(questBook) == 5, "50 % nicht im Buch: " + ModItems.QuestBookItem.progress(questBook));
            // all quests done: highest tier plus shimmer
            QuestEngine.progress(player).completed.add("bookq002");
            QuestEngine.updateQuestBooks(player);
            helper.assertTrue(ModItems.QuestBookItem.tier(questBook) == 10 && questBook.getItem().isFoil(questBook),
                    "100 % ohne höchste Stufe/Schimmer");
        } finally {
            book.chapters.clear();
            book.chapters.addAll(saved);
            book.reindex();
        }
        helper.succeed();
    }
}
