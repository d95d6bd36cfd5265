/*
 * Writes the draft settings, with published values as fallback, to timestamped JSON files in the
 * exports folder, lists those files, and reads one back into the draft. Export and import use the
 * same field names, so an exported file imports unchanged. Importing only calls the draft setters
 * on Features and ServerSettings, and nothing takes effect until the draft is published.
 */
package dev.velvevo.admin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.Features;
import dev.velvevo.ServerSettings;
import dev.velvevo.territory.TerritoryConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Export/Import der Einstellungen als JSON-Dateien unter
 * {@code config/velvevo/exports}.
 *
 * <p>Feature-Umschalter und Felder werden gemeinsam geschrieben und gelesen.</p>
 */
public final class SettingsExport {

    /** Schemaversion der Exportdatei. */
    public static final int VERSION = 1;

    private SettingsExport() {
    }

    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("exports");
    }

    /** Erlaubte Dateinamen — verhindert Pfade außerhalb des Export-Ordners. */
    public static boolean validName(String name) {
        // A valid name is 1 to 80 characters from letters, digits, dot, underscore and dash,
        // followed by .json, so no slash or backslash can pass. A name like a..b.json matches the
        // pattern but is still rejected.
        return name != null && name.matches("[A-Za-z0-9._-]{1,80}\\.json") && !name.contains("..");
    }

    /**
     * Schreibt den Entwurfsstand in eine neue Datei mit Zeitstempel im Namen
     * und gibt den Dateinamen zurück.
     */
    public static String export() throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("version", VERSION);
        // Each value is the draft if one exists and the published value otherwise, so the file
        // shows what publishing would produce.
        o.addProperty("theme", ServerSettings.draftTheme != null ? ServerSettings.draftTheme : ServerSettings.theme);
        o.addProperty("quest_book", Features.draft.getOrDefault(Features.QUEST_BOOK, ServerSettings.questBook));
        o.addProperty("tablist_progress", Features.draft.getOrDefault(Features.TAB_PROGRESS, ServerSettings.tabProgress));
        o.addProperty("welcome_message", Features.draft.getOrDefault(Features.WELCOME, ServerSettings.welcomeMessage));
        JsonArray off = new JsonArray();
        for (String k : Features.KEYS) {
            // A key without a draft entry counts as on unless it is in the published off set.
            if (!Features.draft.getOrDefault(k, !Features.off.contains(k))) {
                off.add(k); // nur abgeschaltete Features werden geschrieben
            }
        }
        o.add("disabled_features", off);
        o.add("territory", ServerSettings.territoryForEditor().toJsonTree());

        Files.createDirectories(dir());
        // Names carry the local time down to the second, in the form yyyyMMdd_HHmmss.
        String name = "settings-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".json";
        Files.writeString(dir().resolve(name), new GsonBuilder().setPrettyPrinting().create().toJson(o),
                StandardCharsets.UTF_8);
        return name;
    }

    /** Vorhandene Exporte, neueste zuerst, höchstens 30. */
    public static List<String> list() {
        List<String> out = new ArrayList<>();
        // A missing folder yields an empty stream instead of an exception, and try-with-resources
        // closes the directory stream.
        try (var s = Files.exists(dir()) ? Files.list(dir()) : Stream.<Path>empty()) {
            // Only valid names are kept, sorted by last-modified time with the newest first and
            // cut to 30; an I/O error leaves the list empty or partly filled.
            s.filter(p -> validName(p.getFileName().toString()))
                    .sorted(Comparator.comparing((Path p) -> p.toFile().lastModified()).reversed())
                    .limit(30)
                    .forEach(p -> out.add(p.getFileName().toString()));
        } catch (Exception ignored) {
        }
        return out;
    }

    public static CompoundTag listTag() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        list().forEach(n -> l.add(StringTag.valueOf(n)));
        t.put("Files", l);
        return t;
    }

    /**
     * Liest in den Entwurf, nicht in die aktiven Einstellungen. Gezählt werden
     * die Punkte, die sich gegen den Entwurf bewegen; erst das Veröffentlichen
     * macht sie wirksam. Unbekannte Felder und Schlüssel werden übersprungen.
     *
     * @return Anzahl der geänderten Punkte, oder {@code -1} bei ungültigem Namen oder unlesbarer Datei
     */
    public static int importFile(MinecraftServer server, String name) {
        if (!validName(name)) {
            return -1;
        }
        try {
            JsonObject o = JsonParser
                    .parseString(Files.readString(dir().resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
            int changed = 0;
            // Territory is parsed before any draft is written, so a bad section leaves the draft untouched.
            TerritoryConfig cfg = o.has("territory") ? TerritoryConfig.fromJson(o.get("territory")) : null;

            // A theme not in THEMES is skipped; a known one counts as a change only if it differs
            // from the current draft or published theme.
            if (o.has("theme") && ServerSettings.THEMES.contains(o.get("theme").getAsString())) {
                String before = ServerSettings.draftTheme != null ? ServerSettings.draftTheme : ServerSettings.theme;
                if (!before.equals(o.get("theme").getAsString())) changed++;
                ServerSettings.setDraftTheme(server, o.get("theme").getAsString());
            }
            changed += flag(server, o, "quest_book", Features.QUEST_BOOK);
            changed += flag(server, o, "tablist_progress", Features.TAB_PROGRESS);
            changed += flag(server, o, "welcome_message", Features.WELCOME);

            // Every feature key is set: keys missing from the array are turned on, and unknown
            // names in the array are ignored. With the array [pings], pings goes off and the other
            // six keys go on.
            if (o.has("disabled_features")) {
                Set<String> off = new HashSet<>();
                o.getAsJsonArray("disabled_features").forEach(e -> off.add(e.getAsString()));
                for (String k : Features.KEYS) {
                    boolean on = !off.contains(k);
                    // The comparison runs before set, so it measures the change against the state
                    // from before this import.
                    if (Features.draft.getOrDefault(k, !Features.off.contains(k)) != on) changed++;
                    Features.set(server, k, on);
                }
            }
            if (cfg != null) {
                if (!cfg.toJson().equals(ServerSettings.territoryForEditor().toJson())) changed++;
                ServerSettings.setDraftTerritory(server, cfg);
            }
            return changed;
        } catch (Exception e) {
            // Any read or parse error returns -1; draft changes made by earlier steps of this
            // import stay in place.
            return -1;
        }
    }

    /** Bool-Punkt als Entwurf vormerken; 1, wenn er sich dadurch ändert. */
    private static int flag(MinecraftServer server, JsonObject o, String json, String key) {
        // A missing field leaves the draft alone and counts as no change.
        if (!o.has(json)) {
            return 0;
        }
        boolean on = o.get(json).getAsBoolean();
        // Reads the effective current value, draft first; the default branch serves WELCOME.
        boolean now = Features.draft.getOrDefault(key,
                switch (key) {
                    case Features.QUEST_BOOK -> ServerSettings.questBook;
                    case Features.TAB_PROGRESS -> ServerSettings.tabProgress;
                    default -> ServerSettings.welcomeMessage;
                });
        // set drops the draft entry when the value equals the published one, so importing a
        // published value clears a pending change.
        Features.set(server, key, on);
        return now == on ? 0 : 1;
    }
}
