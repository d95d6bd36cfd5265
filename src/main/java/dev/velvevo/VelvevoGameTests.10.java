package dev.velvevo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import dev.velvevo.client.config.ConfigDoc;
import dev.velvevo.client.config.ConfigNode;
import dev.velvevo.config.ConfigFiles;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.PlaceTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.Task;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /**
     * Wiederholbare Quests, Block-Listen (Id und Tag) und Platzieren-Aufgaben.
     */
    @GameTest(template = "empty")
    public static void repeatableQuestsAndBlockTasks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A random UUID gives each test run a fresh progress record.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "velvevo-repeat-test"));
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState log = Blocks.OAK_LOG.defaultBlockState();

        // Alte Daten mit einzelnem Block bleiben lesbar.
        Task legacy = Task.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"type\":\"mine\",\"block\":\"minecraft:stone\",\"count\":2}"))
                .getOrThrow();
        // A single "block" field must be read as a one-element block list.
        helper.assertTrue(legacy instanceof MineTask lm
                && lm.blocks().equals(List.of("minecraft:stone")) && lm.count() == 2, "Alter Mine-Task nicht lesbar");

        // Block-Liste verliert weder Id-Einträge noch Tags beim Speichern.
        PlaceTask listTask = new PlaceTask("pt", List.of("minecraft:stone", "#minecraft:logs"), 3);
        JsonElement enc = Task.CODEC.encodeStart(JsonOps.INSTANCE, listTask).getOrThrow();
        // The decoded task must equal the original, with both the plain id and the tag entry kept.
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow().equals(listTask),
                "PlaceTask-Codec verliert Daten");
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
        // The last argument is the repeat count; 3 limits the quest to three runs.
        Quest qa = new Quest("repq1", "Repeat", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(mine), List.of(new TokenReward("tk", 5)),
                TimeCondition.ALWAYS, Map.of(), Map.of(), 1.0, List.of(), 3);
        // Shorter form; qb requires repq1 and has no repeat count given.
        Quest qb = new Quest("repq2", "After", "", ItemStack.EMPTY, 0, 0, List.of("repq1"),
                List.of(place), List.of());
        Chapter chapter = new Chapter("repch", "Repeat test", ItemStack.EMPTY, List.of(qa, qb));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        // The balance is restored in the finally block, so only the difference is checked.
        long oldTokens = progress.tokens;
        try {
            for (int run = 1; run <= 3; run++) {
                QuestEngine.onMine(player, stone);
                helper.assertTrue(progress.isRunDone("repq1"), "Run " + run + " nicht abgeschlossen");
                QuestEngine.claim(player, "repq1");
                helper.assertTrue(progress.runsOf("repq1") == run,
                        "Runden falsch gezählt: " + progress.runsOf("repq1"));
                // Nach jeder Runde bleibt die Voraussetzung für die Folge-Quest erfüllt.
                helper.assertTrue(progress.isCompleted("repq1"),
                        "Voraussetzung nach Run " + run + " nicht mehr erfüllt");
                // Runs 1 and 2 restart the quest, so it is not done after the claim; run 3 is the
                // last of three and stays done.
                boolean again = run < 3;
                helper.assertTrue(progress.isRunDone("repq1") != again,
                        "Neustart nach Run " + run + " falsch (erwartet " + again + ")");
                if (again) {
                    helper.assertTrue(progress.taskProgress("repq1", "m1") == 0
                            && !progress.isClaimed("repq1"), "Neue Runde startet nicht bei 0");
                }
            }
            // Three claimed runs at 5 tokens each give 15 above the starting balance.
            helper.assertTrue(progress.tokens == oldTokens + 15,
                    "Belohnungen aller Runden fehlen: " + (progress.tokens - oldTokens));
            // Nach der letzten Runde zählt die Quest nicht weiter.
            QuestEngine.onMine(player, stone);
            helper.assertTrue(progress.isRunDone("repq1") && progress.runsOf("repq1") == 3,
                    "Nach der letzten Runde zählt die Quest weiter");
            // The follow-up quest needs repq1; this holds because isCompleted stays true across
            // restarts.
            helper.assertTrue(QuestEngine.isAvailable(book, progress, qb, QuestEngine.context(player)),
                    "Folge-Quest gesperrt");

            // Platzieren zählt nur Blöcke aus dem Tag.
            QuestEngine.onPlace(player, stone);
            // Stone is not in the logs tag, so it must not count.
            helper.assertTrue(progress.taskProgress("repq2", "p1") == 0, "Stein zählt für 'Baumstämme platzieren'");
            QuestEngine.onPlace(player, log);
            QuestEngine.onPlace(player, Blocks.BIRCH_LOG.defaultBlockState());
            // Oak and birch logs are both in the tag, meeting the count of 2.
            helper.assertTrue(progress.isRunDone("repq2"), "Platzieren-Aufgabe nicht abgeschlossen");

            // Wiederholung 0 bedeutet unbegrenzt: nach 5 Runden geht es weiter.
            Quest unl = new Quest("repq3", "Endless", "", ItemStack.EMPTY, 0, 0, List.of(),
                    List.of(new MineTask("m3", List.of(), 1)), List.of(), TimeCondition.ALWAYS, Map.of(), Map.of(),
                    1.0, List.of(), 0);
            // Added to the test chapter, so it is removed together with that chapter.
            book.upsertQuest("repch", unl);
            for (int i = 0; i < 5; i++) {
                QuestEngine.onMine(player, stone);
            }
            // No claim is made here, yet five mines still give five runs, and with repeat 0 the
            // quest is open again afterwards.
            helper.assertTrue(progress.runsOf("repq3") == 5 && !progress.isRunDone("repq3"),
                    "Unbegrenzte Quest hört auf: " + progress.runsOf("repq3"));

            // Die Wiederholungen überstehen den Codec-Roundtrip.
            Quest back = Quest.CODEC.parse(JsonOps.INSTANCE,
                    Quest.CODEC.encodeStart(JsonOps.INSTANCE, qa).getOrThrow()).getOrThrow();
            // repeatable() must follow from the decoded repeat count of 3.
            helper.assertTrue(back.repeat() == 3 && back.repeatable(), "Wiederholungen gehen beim Speichern verloren");
        } finally {
            // The quest book is shared engine state, so the test chapter and all three quests are
            // reset and removed even when an assertion throws, or later tests would see them.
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
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "velvevo-sound-test"));
        // The far position is 200 blocks from here, so the range check has a clear miss.
        player.moveTo(190008.0, 64, 190008.0); // eigene Spielfeld-Koordinaten
        SoundTask task = new SoundTask("s1", "minecraft:entity.zombie.ambient", 2);
        Quest q = new Quest("soundq1", "Hear", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(task), List.of());
        Chapter chapter = new Chapter("soundch", "Sound test", ItemStack.EMPTY, List.of(q));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        // Called after the chapter is added and reindexed, so the watched sound ids are rebuilt
        // and include this task's sound.
        QuestEngine.invalidateWatchedSounds();

        // Codec-Roundtrip.
        JsonElement enc = Task.CODEC.encodeStart(JsonOps.INSTANCE, task).getOrThrow();
        helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow().equals(task),
                "SoundTask-Codec verliert Daten");

        try {
            Vec3 near = player.position().add(5, 0, 0);
            Vec3 far = player.position().add(200, 0, 0);
            QuestEngine.onWorldSound(level, near, "minecraft:entity.zombie.ambient", 1, player);
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1,
                    "Richtiger Sound in Hörweite zählt nicht");
            // Eine unmittelbare Wiederholung darf nicht doppelt zählen.
            QuestEngine.onWorldSound(level, near, "minecraft:entity.zombie.ambient", 1, player);
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1,
                    "Schnelle Wiederholung nicht gedrosselt");
            QuestEngine.onWorldSound(level, near, "minecraft:entity.skeleton.ambient", 1, player);
            helper.assertTrue(progress.taskProgress("soundq1", "s1") == 1, "Falscher Sound zählt");
            // Außerhalb der Hörweite zählt nichts.
            QuestEngine.onWorldSound(level, far, "minecraft:entity.zombie.ambient", 1, null);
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
        MinecraftServer server = helper.getLevel().getServer();

        // Unsichere Pfade und unbekannte Wurzeln dürfen nie zu einer Datei führen.
        for (String bad : new String[]{"../options.txt", "..\\options.txt", "a/../../x.toml",
                ".hidden.toml", "x.exe", "velvevo/config_backups/x.toml", ""}) {
            helper.assertTrue(ConfigFiles.resolve(server, "config", bad) == null,
                    "Pfad nicht abgelehnt: " + bad);
        }
        helper.assertTrue(ConfigFiles.resolve(server, "other", "a.toml") == null, "Unbekannte Wurzel");

        String file = "velvevo_gametest_cfg.toml";
        Path path = FMLPaths.CONFIGDIR.get().resolve(file);
        Path backups = FMLPaths.CONFIGDIR.get().resolve("velvevo/config_backups/config").resolve(file);
        try {
            // The made-up word in the count comment is the term the search below looks for.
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
            // The failed write must leave the previous content byte for byte.
            helper.assertTrue(ConfigFiles.read(server, "config", file).equals(v1),
                    "Datei durch ungültigen Versuch verändert");
            // Die vorige Version wurde gesichert.
            helper.assertTrue(ConfigFiles.write(server, "config", file, v1.replace("5", "7")) == null,
                    "Zweites Schreiben");
            helper.assertTrue(!ConfigFiles.backups(server, "config", file).isBlank(),
                    "Keine Sicherung");
            helper.assertTrue(ConfigFiles.list(server).contains("config\t" + file),
                    "Datei fehlt in der Liste");
            helper.assertTrue(ConfigFiles.search(server, "zqxunique", 10).contains(file),
                    "Suche findet nichts");

            // Parsen, Metadaten, Freitext-Array, Dokumentbaum.
            ConfigDoc doc = ConfigDoc.parse(file, v1);
            // Four entries: count, mode, flag and names.
            helper.assertTrue(doc != null && doc.entryCount() == 4, "Einträge: " + (doc == null ? -1
                    : doc.entryCount()));
            // Index path: root, then the [general] table, then entries in file order (count 0,
            // mode 1, flag 2, names 3).
            ConfigNode count = doc.root.children.get(0).children.get(0);
            helper.assertTrue(count.key.equals("count") && count.min.doubleValue() == 1.0
                    && count.max.doubleValue() == 10.0,
                    "Range nicht erkannt: " + count.key + " " + count.min + " " + count.max
                    + " [" + count.comment + "]");
            // The default comes from the "#Default: 3" line and is expected as an Integer.
            helper.assertTrue(Integer.valueOf(3).equals(count.defaultValue), "Standardwert nicht erkannt");
            helper.assertTrue(doc.root.children.get(0).children.get(1).allowed.size() == 2,
                    "Allowed Values nicht erkannt");
            helper.assertTrue(!doc.modified(), "Unverändert aber modified");
            // Ungespeicherte Änderungen erhalten Kommentare und die übrige Struktur.
            count.set(9);
            doc.root.children.get(0).children.get(3).set(new ArrayList<>(List.of("a", "b", "c")));
            // Two nodes were changed, count and names.
            helper.assertTrue(doc.modified() && doc.root.modifiedCount() == 2, "Änderungen nicht gezählt");
            String out = doc.serialize();
            helper.assertTrue(out.contains("count = 9") && out.contains("\"c\"")
                    && out.contains("Range: 1 ~ 10"), "Serialisierung: " + out);
            helper.assertTrue(ConfigFiles.validate("toml", out) == null, "Ausgabe ungültig");
            // Reset auf den Standardwert.
            count.set(count.defaultValue);
            helper.assertTrue(count.atDefault(), "Reset auf Standard");

            // JSON: geänderte Werte landen in der Ausgabe.
            ConfigDoc json = ConfigDoc.parse("a.json", "{\"a\":{\"b\":1,\"c\":true,\"d\":[1,2]},\"e\":\"x\"}");
            // Child 0 of the root is the "a" object, whose first child is "b"; child 1 of the root
            // is "e".
            json.root.children.get(0).children.get(0).set(5L);
            json.root.children.get(1).set("y");
            String js = json.serialize();
            // The serializer writes a space after each colon, which the checks rely on.
            helper.assertTrue(js.contains("\"b\": 5") && js.contains("\"e\": \"y\""), "JSON: " + js);

            // Properties.
            ConfigDoc props = ConfigDoc.parse("a.properties", "#The port\nport=25565\nname=Test\n");
            // The "#The port" line becomes the comment of the following key, without the hash
            // sign.
            props.root.children.get(0).set(1L);
            helper.assertTrue(props.serialize().contains("port=1")
                    && props.root.children.get(0).comment.equals("The port"), "Properties");
        } finally {
            Files.deleteIfExists(path);
            // The per-file backup directory must be emptied first, because deleteIfExists fails on
            // a non-empty directory; its parent directories are left in place.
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
