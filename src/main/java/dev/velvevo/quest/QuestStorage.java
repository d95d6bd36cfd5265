/*
 * Reads the quest book from a folder of JSON files and writes it back out. load parses each
 * chapter file, orders the chapters using index.json, then fills a new QuestBook from the separate
 * treasure, NPC, event, stage, timed-stage and shop files. Each file is read inside its own try
 * block, so a broken file is logged and skipped without stopping the rest. save writes one file
 * per chapter, deletes chapter files it did not write, and rewrites every other file. load calls
 * save itself when Ids reports that ids were generated while loading.
 */
package dev.velvevo.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.velvevo.quest.npc.NpcDef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Liest und speichert das Quest-Buch aus {@code config/velvevo/quests/}.
 *
 * <p>Layout:
 * <pre>
 * config/velvevo/quests/
 * ├── index.json              Reihenfolge der Kapitel
 * ├── chapters/               eine Datei pro Kapitel
 * ├── treasures.json
 * ├── npcs.json
 * ├── events.json
 * ├── stages.json
 * ├── time.json
 * └── shop.json
 * </pre>
 * Kapitel, die nicht in {@code index.json} stehen, folgen in alphabetischer Reihenfolge.
 */
public final class QuestStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private QuestStorage() {}

    /**
     * Resolves to config/velvevo/quests under the loader's config directory; load and save both
     * build every path from here.
     */
    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("quests");
    }

    /**
     * Never throws for bad or missing files: any part that cannot be read is left empty in the
     * returned book, and the error is logged.
     */
    public static QuestBook load(HolderLookup.Provider registries) {
        Path dir = dir();
        Path chaptersDir = dir.resolve("chapters");
        // The registry-aware context lets the codecs resolve registry entries, such as item stacks
        // in chapters, treasures and shop offers.
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);

        // Keyed by chapter id in file order. If two files share an id, the later file's chapter
        // replaces the earlier one. It keeps the earlier file's insertion position, because
        // LinkedHashMap does not reorder on overwrite.
        Map<String, Chapter> loaded = new LinkedHashMap<>();
        // Merker für neu erzeugte Ids zurücksetzen, bevor geladen wird
        Ids.consumeGenerated();

        // Without a chapters folder the book simply has no chapters; nothing is created on load.
        if (Files.isDirectory(chaptersDir)) {
            try (Stream<Path> files = Files.list(chaptersDir)) {
                // Alphabetische Reihenfolge über den gesamten Pfad
                for (Path file : files.filter(p -> p.toString().endsWith(".json"))
                        .sorted(java.util.Comparator.comparing(Path::toString)).toList()) {
                    // Each file is parsed on its own, so a malformed chapter costs only that
                    // chapter.
                    try {
                        JsonElement json = JsonParser.parseString(Files.readString(file));
                        // resultOrPartial logs the error but still keeps a partial chapter if the
                        // codec could build one.
                        Chapter.CODEC.parse(ops, json)
                                .resultOrPartial(err -> LOGGER.error("Fehler in Quest-Datei {}: {}", file, err))
                                .ifPresent(chapter -> loaded.put(chapter.id, chapter));
                    } catch (Exception e) {
                        LOGGER.error("Konnte Quest-Datei {} nicht lesen", file, e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Konnte Quest-Ordner nicht lesen", e);
            }
        }

        // Reihenfolge aus index.json, Rest alphabetisch anhängen
        List<Chapter> ordered = new ArrayList<>();
        Path index = dir.resolve("index.json");
        if (Files.exists(index)) {
            try {
                var obj = JsonParser.parseString(Files.readString(index)).getAsJsonObject();
                // Each listed id is removed from the map as it is placed, so an unknown id adds
                // nothing and a repeated id finds null the second time. If the "chapters" array is
                // missing, iterating it throws; the catch then logs it, and every chapter falls
                // through to file order below.
                for (JsonElement e : obj.getAsJsonArray("chapters")) {
                    Chapter c = loaded.remove(e.getAsString());
                    if (c != null) ordered.add(c);
                }
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", index, e);
            }
        }
        // Chapters not named in the index, or left over after the index failed partway, are
        // appended in the sorted-path order in which they were read. For example, an index ["b"]
        // with files a.json, b.json and c.json gives b, a, c.
        ordered.addAll(loaded.values());

        List<Treasure> treasures = new ArrayList<>();
        Path treasureFile = dir.resolve("treasures.json");
        if (Files.exists(treasureFile)) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(treasureFile));
                LenientCodecs.list(Treasure.CODEC).parse(ops, json)
                        .resultOrPartial(err -> LOGGER.error("Fehler in {}: {}", treasureFile, err))
                        .ifPresent(treasures::addAll);
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", treasureFile, e);
            }
        }

        // The chapter and treasure lists go through the constructor, while the remaining parts are
        // added to or assigned on the finished book.
        QuestBook book = new QuestBook(ordered, treasures);

        Path npcFile = dir.resolve("npcs.json");
        if (Files.exists(npcFile)) {
            try {
                LenientCodecs.list(NpcDef.CODEC).parse(ops, JsonParser.parseString(Files.readString(npcFile)))
                        .resultOrPartial(err -> LOGGER.error("Fehler in {}: {}", npcFile, err))
                        .ifPresent(book.npcs::addAll);
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", npcFile, e);
            }
        }

        Path eventFile = dir.resolve("events.json");
        if (Files.exists(eventFile)) {
            try {
                LenientCodecs.list(EventDef.CODEC).parse(ops, JsonParser.parseString(Files.readString(eventFile)))
                        .resultOrPartial(err -> LOGGER.error("Fehler in {}: {}", eventFile, err))
                        .ifPresent(book.events::addAll);
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", eventFile, e);
            }
        }

        Path stagesFile = dir.resolve("stages.json");
        if (Files.exists(stagesFile)) {
            try {
                var obj = JsonParser.parseString(Files.readString(stagesFile)).getAsJsonObject();
                // Only plain strings are expected; an element that is not a string throws, and the
                // rest of this file is dropped.
                if (obj.has("stages")) obj.getAsJsonArray("stages")
                        .forEach(e -> book.stages.add(e.getAsString()));
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", stagesFile, e);
            }
        }

        Path timeFile = dir.resolve("time.json");
        if (Files.exists(timeFile)) {
            try {
                var obj = JsonParser.parseString(Files.readString(timeFile)).getAsJsonObject();
                // Unlike the other list files, time.json wraps its list in an object under
                // "stages", matching what save writes.
                if (obj.has("stages")) LenientCodecs.list(TimedStage.CODEC)
                        .parse(ops, obj.get("stages"))
                        .resultOrPartial(err -> LOGGER.error("Fehler in {}: {}", timeFile, err))
                        .ifPresent(book.timedStages::addAll);
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", timeFile, e);
            }
        }

        Path shopFile = dir.resolve("shop.json");
        if (Files.exists(shopFile)) {
            try {
                // The book keeps whatever shop it was built with unless this parse yields one.
                Shop.CODEC.parse(ops, JsonParser.parseString(Files.readString(shopFile)))
                        .resultOrPartial(err -> LOGGER.error("Fehler in {}: {}", shopFile, err))
                        .ifPresent(shop -> book.shop = shop);
            } catch (Exception e) {
                LOGGER.error("Konnte {} nicht lesen", shopFile, e);
            }
        }

        // Wurden beim Laden Ids erzeugt, das Buch direkt zurückschreiben
        if (Ids.consumeGenerated()) save(book, registries);

        LOGGER.info("Velvevo: {} Kapitel mit {} Quests geladen", book.chapters.size(), book.questCount());
        return book;
    }

    /** Speichert das Buch: jedes Kapitel in seine Datei, verwaiste Dateien weg. */
    public static void save(QuestBook book, HolderLookup.Provider registries) {
        Path dir = dir();
        Path chaptersDir = dir.resolve("chapters");
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        try {
            Files.createDirectories(chaptersDir);

            // index.json schreibt die Reihenfolge mit
            JsonArray order = new JsonArray();
            List<String> keep = new ArrayList<>();
            for (Chapter c : book.chapters) {
                order.add(c.id);
                // Characters other than letters, digits, underscore and hyphen become underscores,
                // so ids such as "a.b" and "a b" both map to "a_b".
                String base = c.id.replaceAll("[^a-zA-Z0-9_\\-]", "_");
                String fileName = base + ".json";
                // Ids that map to an already used name get a numbered suffix
                for (int n = 2; keep.contains(fileName); n++) fileName = base + "_" + n + ".json";
                keep.add(fileName);
                // getOrThrow throws when a chapter cannot be encoded. The catch at the end then
                // logs it, and every file after this point is left as it was on disk.
                JsonElement json = Chapter.CODEC.encodeStart(ops, c).getOrThrow();
                Files.writeString(chaptersDir.resolve(fileName), GSON.toJson(json));
            }

            // Verwaiste Kapitel-Dateien löschen, sonst erscheint ein gelöschtes
            // Kapitel beim nächsten Laden wieder
            try (Stream<Path> files = Files.list(chaptersDir)) {
                // This runs after all chapter files are written, so keep holds the full set of
                // current names. Any other .json in the folder is deleted, including files a
                // person placed there by hand.
                for (Path p : files.toList()) {
                    String name = p.getFileName().toString();
                    if (name.endsWith(".json") && !keep.contains(name)) Files.delete(p);
                }
            }

            JsonObject index = new JsonObject();
            index.add("chapters", order);
            // The index is written after the chapter files, so it lists exactly the ids just
            // written, in book order.
            Files.writeString(dir.resolve("index.json"), GSON.toJson(index));

            Files.writeString(dir.resolve("treasures.json"),
                    GSON.toJson(Treasure.CODEC.listOf().encodeStart(ops, book.treasures).getOrThrow()));

            JsonObject time = new JsonObject();
            // Wrapped under "stages" so that load finds the list in the same place.
            time.add("stages", TimedStage.CODEC.listOf().encodeStart(ops, book.timedStages).getOrThrow());
            Files.writeString(dir.resolve("time.json"), GSON.toJson(time));

            JsonObject st = new JsonObject();
            JsonArray arr = new JsonArray();
            book.stages.forEach(arr::add);
            st.add("stages", arr);
            Files.writeString(dir.resolve("stages.json"), GSON.toJson(st));

            Files.writeString(dir.resolve("events.json"),
                    GSON.toJson(EventDef.CODEC.listOf().encodeStart(ops, book.events).getOrThrow()));

            Files.writeString(dir.resolve("npcs.json"),
                    GSON.toJson(NpcDef.CODEC.listOf().encodeStart(ops, book.npcs).getOrThrow()));

            Files.writeString(dir.resolve("shop.json"),
                    GSON.toJson(Shop.CODEC.encodeStart(ops, book.shop).getOrThrow()));
        } catch (Exception e) {
            LOGGER.error("Konnte Quests nicht speichern", e);
        }
    }
}
