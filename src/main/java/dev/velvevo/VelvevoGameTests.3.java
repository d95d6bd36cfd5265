package dev.velvevo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import dev.velvevo.npc.NpcEngine;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.recipe.RecipeForm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /**
     * Prüft JEDES Rezept auf seine Editierbarkeit: Der Server erzeugt das Serializer-JSON, das Formular-Modell parst
     * es und prüft: die JSON-Form bleibt gültig, alle Item-/Tag-Knoten sind auffindbar, das Endergebnis fehlt nicht,
     * und JEDER Item-Knoten lässt sich gegen ein gültiges Item ersetzen. Fehlerberichte enthalten Beispiele samt JSON.
     */
    @GameTest(template = "empty", timeoutTicks = 2000)
    public static void recipeFormAllRecipes(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        record Stats(int[] n, List<String> examples) {}
        Map<String, Stats> stats = new java.util.TreeMap<>();
        String[] names = {"total", "encodeFail", "reparseFail", "missingInput", "missingOutput", "editFail",
                "tooLong"};
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer());
            // Each counter array has one slot per entry of names: index 0 counts all recipes of
            // this serializer, and indices 1 to 6 count the failure kinds.
            Stats st = stats.computeIfAbsent(String.valueOf(typeId), k -> new Stats(new int[7], new ArrayList<>()));
            st.n()[0]++;
            java.util.function.BiConsumer<Integer, String> fail = (index, msg) -> {
                st.n()[index]++;
                // At most three examples are kept per serializer across all failure kinds, so a
                // type that fails in bulk cannot flood the log.
                if (st.examples().size() < 3) {
                    st.examples().add(names[index] + " " + holder.id() + ": " + msg);
                }
            };
            DataResult<JsonElement> enc = Recipe.CODEC.encodeStart(ops, holder.value());
            // If encoding fails or does not give a JSON object, no form can be built, so the
            // recipe is counted once and the remaining checks are skipped.
            if (enc.error().isPresent() || !enc.getOrThrow().isJsonObject()) {
                fail.accept(1, enc.error().map(error -> error.message()).orElse("not an object"));
                continue;
            }
            JsonObject json = enc.getOrThrow().getAsJsonObject();
            // An oversized recipe is only reported, not skipped, and it still goes through every
            // check below.
            if (json.toString().length() > 30000) fail.accept(6, String.valueOf(json.toString().length()));
            // The form gets its own deep copy, so whatever the form does to it leaves json
            // unchanged for the missingInput messages.
            RecipeForm form = new RecipeForm(json.deepCopy());
            String err = form.validate(ops);
            if (err != null) {
                fail.accept(2, err);
                continue;
            }
            Set<ResourceLocation> found = new HashSet<>();
            // The ids from all leaves go into one set, so a slot counts as present if any leaf in
            // the tree names it.
            for (RecipeForm.Leaf leaf : form.leaves()) found.addAll(leaf.ids());
            // every filled input slot of the recipe must be present in the form tree
            for (Ingredient ing : holder.value().getIngredients()) {
                // Empty ingredients, such as blank grid slots, have no item to look for.
                if (ing.isEmpty()) continue;
                // A tag ingredient expands to many items, and finding any one of them counts as
                // present.
                boolean any = Arrays.stream(ing.getItems())
                        .anyMatch(s -> found.contains(
                                BuiltInRegistries.ITEM.getKey(s.getItem())));
                if (!any) {
                    fail.accept(3, Arrays.stream(ing.getItems()).limit(2)
                            .map(s -> s.getItem().toString()).toList() + " JSON=" + json);
                    // Only the first missing slot is reported, so each recipe adds at most one to
                    // missingInput.
                    break;
                }
            }
            ItemStack result = ItemStack.EMPTY;
            // If getResultItem throws, the result stays EMPTY and the missingOutput check is
            // skipped for this recipe.
            try {
                result = holder.value().getResultItem(server.registryAccess());
            } catch (Exception ignored) {}
            if (!result.isEmpty() && !found.contains(BuiltInRegistries.ITEM.getKey(result.getItem()))) {
                fail.accept(4, result.getItem().toString());
            }
            for (RecipeForm.Leaf leaf : form.leaves()) {
                // Each leaf is edited on a fresh copy of form.json, so one edit never affects the
                // next and a failure points to exactly one leaf.
                RecipeForm copy = new RecipeForm(form.json.deepCopy());
                if (leaf.isCell()) {
                    // Cell leaves are addressed by the Integer values at path positions 1 and 2.
                    JsonElement cell = copy.cell((Integer) leaf.path().get(1), (Integer) leaf.path().get(2));
                    if (cell == null || !cell.isJsonObject()) continue;
                    // The cell is written back as a copy of itself, so a validation failure here
                    // comes from the setCell write and not from the content.
                    copy.setCell((Integer) leaf.path().get(1), (Integer) leaf.path().get(2),
                            cell.getAsJsonObject().deepCopy());
                } else if (leaf.kind() == RecipeForm.Kind.INGREDIENT
                        || leaf.kind() == RecipeForm.Kind.STACK) {
                    JsonElement el = copy.get(leaf.path());
                    if (el == null || !el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // The "item" key wins over "id". A node with neither key as a primitive is
                    // skipped.
                    String id = o.has("item") && o.get("item").isJsonPrimitive()
                            ? o.get("item").getAsString()
                            : o.has("id") && o.get("id").isJsonPrimitive()
                                    ? o.get("id").getAsString()
                                    : null;
                    if (id == null) continue;
                    // The node is set to the id it already holds, so a valid recipe has to stay
                    // valid.
                    copy.setItem(leaf.path(), id, leaf.results());
                } else {
                    // Leaf kinds other than cells, INGREDIENT and STACK are not edited.
                    continue;
                }
                String editError = copy.validate(ops);
                if (editError != null) {
                    fail.accept(5, leaf.path() + " \u2192 " + editError);
                    // Only the first failing edit per recipe is counted in editFail.
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder("Velvevo form report:\n");
        int problems = 0;
        for (var e : stats.entrySet()) {
            int[] n = e.getValue().n();
            int bad = n[1] + n[2] + n[3] + n[4] + n[5] + n[6];
            // bad covers every failure kind and only decides whether the line is marked OK.
            problems += n[2] + n[5];
            sb.append(String.format("  %-45s %5d recipes", e.getKey(), n[0]));
            for (int i = 1; i < n.length; i++) if (n[i] > 0) sb.append("  ").append(names[i]).append('=').append(n[i]);
            if (bad == 0) sb.append("  OK");
            sb.append('\n');
            for (String ex : e.getValue().examples())
                sb.append("      ").append(ex.length() > 300 ? ex.substring(0, 300) + "\u2026" : ex).append('\n');
        }
        Velvevo.LOGGER.info(sb.toString());
        // nur Reparse- und Edit-Fehler lassen den Test fehlschlagen
        helper.assertTrue(problems == 0,
                problems + " Rezepte werden durch den Editor ungültig – siehe 'Velvevo form report' im Log");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void chapterRequirementsAndStageTask(GameTestHelper helper) {
        // The book is shared server state, so everything added below is removed again in the
        // finally block.
        QuestBook book = QuestEngine.book();
        // Kapitel A: eine Stage-Aufgabe, deren Abschluss Kapitel B freischaltet
        StageTask stageTask = new StageTask("st1", "velvevo_test_gate");
        Quest q1 = new Quest("ctq00001", "Gate", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(stageTask), List.of());
        Chapter gate = new Chapter("ctgate01", "Gate chapter", ItemStack.EMPTY, List.of(q1));
        // Kapitel B: gesperrt bis Kapitel A abgeschlossen ist UND die Stage gesetzt wurde
        Quest q2 = new Quest("ctq00002", "Locked", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new CheckmarkTask("ck1")), List.of());
        Chapter locked = new Chapter("ctlock01", "Locked chapter", ItemStack.EMPTY, List.of(q2));
        // Requirements are prefixed strings, and both have to hold before the chapter opens.
        locked.requires.add("chapter:ctgate01");
        locked.requires.add("stage:velvevo_test_gate");
        // Kapitel-Belohnung
        gate.rewards.add(new ItemReward("cr1", new ItemStack(Items.EMERALD, 7)));
        book.chapters.add(gate);
        book.chapters.add(locked);
        // reindex is called after every change to book.chapters, both here and in the cleanup.
        book.reindex();
        // A random UUID gives each run a fake player with no earlier progress.
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-chapter-test"));
        try {
            var progress = QuestEngine.progress(player);
            var ctx = QuestEngine.context(player);
            helper.assertTrue(!locked.isUnlocked(book, progress), "Kapitel sollte gesperrt sein");
            helper.assertTrue(!QuestEngine.isAvailable(book, progress, q2, ctx),
                    "Quest im gesperrten Kapitel darf nicht verfügbar sein");
            // Stage setzen → Kapitel-Aufgabe wird erledigt
            QuestEngine.setStage(player, "velvevo_test_gate", true);
            helper.assertTrue(progress.isCompleted("ctq00001"), "Stage-Aufgabe wurde nicht erledigt");
            helper.assertTrue(locked.isUnlocked(book, progress), "Kapitel sollte jetzt frei sein");
            helper.assertTrue(QuestEngine.isAvailable(book, progress, q2, ctx), "Quest sollte jetzt verfügbar sein");
            // Kapitel-Belohnung holen
            player.getInventory().clearContent();
            QuestEngine.claim(player, gate.rewardKey());
            helper.assertTrue(player.getInventory().countItem(Items.EMERALD) == 7, "Kapitel-Belohnung nicht erhalten");
            helper.assertTrue(progress.isClaimed(gate.rewardKey()), "Kapitel-Belohnung nicht als abgeholt markiert");
            // Kapitel-Voraussetzungen überleben das Codec (JSON)
            RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // hideLocked is set to true before the round trip, so a value other than the default
            // has to survive it.
            locked.hideLocked = true;
            Chapter back = Chapter.CODEC.parse(ops, Chapter.CODEC.encodeStart(ops, locked).getOrThrow()).getOrThrow();
            helper.assertTrue(back.requires.equals(locked.requires) && back.hideLocked,
                    "Kapitel-Voraussetzungen gehen beim Speichern verloren");
        } finally {
            // The stage is cleared even when an assertion fails, so it does not linger on the
            // player.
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
        QuestBook book = QuestEngine.book();
        // The template goes into both the live book and the draft, and the cleanup removes it from
        // both.
        QuestBook draft = QuestEngine.draft();
        // Dialog: "give" gibt eine Stage und öffnet die zweite Seite, "secret" ist an die Stage `velvevo_npc_vip` gebunden
        NpcDef.Option give = new NpcDef.Option("Give", "stage_add", "velvevo_npc_reward", "p2", List.of());
        NpcDef.Option secret = new NpcDef.Option("Secret", "stage_add", "velvevo_npc_secret", "",
                List.of("stage:velvevo_npc_vip"));
        NpcDef.Node hello = new NpcDef.Node("p1", "Hi {player}", List.of(give, secret));
        NpcDef.Node page2 = new NpcDef.Node("p2", "Bye", List.of());
        NpcDef def = new NpcDef("npctest1", "Tester", ResourceLocation.withDefaultNamespace("zombie"), true, true,
                List.of("!stage:velvevo_npc_hidden"), List.of(hello, page2));
        book.npcs.add(def);
        draft.npcs.add(def);
        // Aufgabe: mit dem NPC sprechen
        Quest talkQuest = new Quest("npcq0001", "Talk", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(new TalkTask("tk1", "npctest1")), List.of());
        Chapter chapter = new Chapter("npcch001", "NPC test", ItemStack.EMPTY, List.of(talkQuest));
        book.chapters.add(chapter);
        book.reindex();
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "velvevo-npc-test"));
        var npc = (dev.velvevo.npc.NpcEntity) dev.velvevo.registry.ModEntities.NPC.get()
                .create(helper.getLevel());
        try {
            BlockPos pos = helper.absolutePos(BlockPos.ZERO);
            npc.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            npc.setNpcId("npctest1");
            helper.getLevel().addFreshEntity(npc);
            player.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            // The name and model are expected to come from the template looked up by setNpcId.
            helper.assertTrue("Tester".equals(npc.getCustomName().getString()), "Name nicht aus der Vorlage übernommen");
            helper.assertTrue(npc.model().getPath().equals("zombie"), "Modell nicht übernommen");
            // der NPC ist unverwundbar
            helper.assertTrue(!npc.hurt(helper.getLevel().damageSources().playerAttack(player), 100.0F)
                    && npc.isAlive(), "NPC ist nicht unverwundbar");
            // mit unsichtbarem NPC keine Interaktion (und keine Aufgabe)
            QuestEngine.setStage(player, "velvevo_npc_hidden", true);
            NpcEngine.interact(player, npc);
            var progress = QuestEngine.progress(player);
            helper.assertTrue(!progress.isCompleted("npcq0001"), "Unsichtbarer NPC darf nicht ansprechbar sein");
            // The hidden stage has to be cleared again before the second interact can complete the
            // talk task.
            QuestEngine.setStage(player, "velvevo_npc_hidden", false);
            // ansprechen: Aufgabe erledigt
            NpcEngine.interact(player, npc);
            helper.assertTrue(progress.isCompleted("npcq0001"), "Aufgabe 'Mit NPC sprechen' nicht erledigt");
            // Antwort "give" führt ihre Aktion aus
            NpcEngine.choose(player, npc.getId(), "p1", 0);
            helper.assertTrue(progress.stages.contains("velvevo_npc_reward"), "Antwort-Aktion 'Stage geben' nicht ausgeführt");
            // Antwort mit Bedingung greift erst, wenn die Stage gesetzt ist
            NpcEngine.choose(player, npc.getId(), "p1", 1);
            helper.assertTrue(!progress.stages.contains("velvevo_npc_secret"), "Antwort trotz fehlender Bedingung ausgeführt");
            QuestEngine.setStage(player, "velvevo_npc_vip", true);
            NpcEngine.choose(player, npc.getId(), "p1", 1);
            helper.assertTrue(progress.stages.contains("velvevo_npc_secret"), "Antwort mit erfüllter Bedingung nicht ausgeführt");
            // JSON-Roundtrip
            RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
            NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
            helper.assertTrue(back.equals(def), "NPC-Vorlage geht beim Speichern verloren");
        } finally {
            // All four stages are cleared, because the player's progress outlives this test's
            // template.
            for (String s : List.of("velvevo_npc_reward", "velvevo_npc_secret", "velvevo_npc_vip", "velvevo_npc_hidden"))
                QuestEngine.setStage(player, s, false);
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
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        long time = level.getDayTime();
        // Day time keeps counting past one day, so it is reduced to 0..23999. For example, 30500
        // becomes 6500, which gives the window 6000..7000. A value of 200 gives 23700..700, a
        // window that wraps past midnight.
        int now = (int) Math.floorMod(time, 24000L);
        // If the biome has no registry key, the fallback is plains.
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse("minecraft:plains");
        String dim = level.dimension().location().toString();
        NpcDef.Node hello = new NpcDef.Node("p1", "Hi", List.of());
        // passende Bedingungen: aktuelle Tageszeit (±500), aktuelles Biom, aktuelle Dimension, jedes Wetter
        NpcDef.Spawn here = new NpcDef.Spawn(false, 10, 1,
                Math.floorMod(now - 500, 24000), Math.floorMod(now + 500, 24000),
                "any", List.of(dim), List.of(biome), List.of(), true);
        NpcDef.Behavior mortal = new NpcDef.Behavior("wander", 5, true, 10, 30, 1.5F);
        NpcDef def = new NpcDef("npctest2", "Wanderer", ResourceLocation.withDefaultNamespace("pig"), true, true,
                List.of(), List.of(hello), mortal, here);
        book.npcs.add(def);
        NpcEntity npc = null;
        try {
            // Bedingungen: jede einzelne Klausel wirkt
            helper.assertTrue(NpcEngine.conditionsMet(level, pos, here), "Passende Bedingungen werden nicht erkannt");
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1,
                    Math.floorMod(now + 2000, 24000), Math.floorMod(now + 3000, 24000), "any", List.of(), List.of(), List.of(), true)),
                    "Zeitfenster ignoriert");
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of("minecraft:the_nether"), List.of(), List.of(), true)), "Dimension ignoriert");
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of(), List.of("minecraft:the_void_velvevo_test"), List.of(), true)), "Biom ignoriert");
            // The weather is always the opposite of the current one, so only the weather clause
            // can fail here.
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    level.isRaining() ? "clear" : "rain", List.of(), List.of(), List.of(), true)), "Wetter ignoriert");
            helper.assertTrue(!NpcEngine.conditionsMet(level, pos, new NpcDef.Spawn(false, 10, 1, -1, -1,
                    "any", List.of(), List.of(), List.of("minecraft:stronghold"), true)), "Struktur ignoriert");
            // Nachtfenster, das über Mitternacht läuft
            NpcDef.Spawn night = new NpcDef.Spawn(false, 10, 1, 13000, 1000, "any", List.of(), List.of(), List.of(), true);
            // A window from 13000 to 1000 wraps past midnight: 18000 and 500 lie inside it, and
            // 6000 lies outside.
            helper.assertTrue(night.timeMatches(18000) && night.timeMatches(500) && !night.timeMatches(6000),
                    "Nacht-Zeitfenster falsch");
            // Spawn: Lebenspunkte und Größe übernommen
            npc = NpcEngine.spawn(level, pos, 0, "npctest2", false);
            helper.assertTrue(npc != null, "NPC nicht gespawnt");
            helper.assertTrue(npc.getMaxHealth() == 10 && npc.getHealth() == 10,
                    "Lebenspunkte nicht übernommen: " + npc.getMaxHealth());
            helper.assertTrue(Math.abs(npc.npcScale() - 1.5F) < 0.001F, "Größe nicht übernommen");
            // mortal: nimmt Schaden
            helper.assertTrue(npc.hurt(level.damageSources().generic(), 4.0F) && npc.getHealth() == 6,
                    "Sterblicher NPC nimmt keinen Schaden");
            // passend → da
            helper.assertTrue(!npc.isAway(), "NPC ist trotz passender Bedingungen weg");
        } finally {
            book.npcs.remove(def);
            if (npc != null) npc.discard();
        }
        // unpassend (andere Dimension) → der NPC zieht sich zurück
        NpcDef away = new NpcDef("npctest3", "Night", ResourceLocation.withDefaultNamespace("pig"), true, true,
                List.of(), List.of(hello), NpcDef.Behavior.DEFAULT,
                new NpcDef.Spawn(false, 10, 1, -1, -1, "any", List.of("minecraft:the_nether"), List.of(), List.of(), true));
        book.npcs.add(away);
        // The NPC spawns two blocks higher than the first one. Its only spawn rule is the Nether
        // dimension, which this check expects the test level not to be.
        NpcEntity gone = NpcEngine.spawn(level, pos.above(2), 0, "npctest3", false);
        // Codec-Roundtrip des Verhaltens und der Spawn-Regeln
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
        helper.assertTrue(back.equals(def), "Verhalten/Spawn-Regeln gehen beim Speichern verloren");
        // kurz warten, bis der Rückzug greift
        helper.runAfterDelay(25L, () -> {
            try {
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
}
