package dev.velvevo.client.notes;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.client.WorldKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Personal notes, kept per world in a local file and pinnable to the screen
 * (up to {@link #MAX_PINNED}). The count is capped and the text clipped.
 */
public final class ClientNotes {

    public static final int MAX_NOTES = 30;
    /** Maximum characters of text per note. */
    public static final int MAX_TEXT = 1500;
    public static final int MAX_PINNED = 3;

    private ClientNotes() {
    }

    /**
     * One file holds every world's notes, keyed by world key.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvevo_notes.json");

    public static final class Note {
        public String title;
        public String text;
        public boolean pinned;

        Note(String title, String text, boolean pinned) {
            this.title = title;
            this.text = text;
            this.pinned = pinned;
        }
    }

    private static final List<Note> NOTES = new ArrayList<>();
    /** World the list above belongs to; null when nothing is loaded. */
    private static String loadedFor;

    private static String worldKey() {
        return WorldKey.current();
    }

    public static List<Note> notes() {
        ensureLoaded();
        return NOTES;
    }

    private static void ensureLoaded() {
        String key = worldKey();
        // Reloads only when the world key changes. After reset, loadedFor is null, so the next
        // call always reloads. key must not be null here.
        if (key.equals(loadedFor)) return;
        loadedFor = key;
        // Migration runs before the file is read.
        WorldKey.migrate(FILE);
        NOTES.clear();
        JsonObject all = readAll();
        if (all == null || !all.has(key) || !all.get(key).isJsonArray()) return;
        // A malformed entry is skipped alone. Loading stops at MAX_NOTES, text is clipped, and a
        // missing "pinned" means unpinned.
        for (JsonElement e : all.getAsJsonArray(key)) {
            try {
                var o = e.getAsJsonObject();
                if (NOTES.size() >= MAX_NOTES) break;
                NOTES.add(new Note(o.get("title").getAsString(),
                        clip(o.get("text").getAsString()),
                        o.has("pinned") && o.get("pinned").getAsBoolean()));
            } catch (Exception ignored) {
            }
        }
    }

    private static String clip(String s) {
        // Counts UTF-16 chars, matching the editor's character limit.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    /**
     * A missing file yields an empty object; an unreadable or unparseable one yields null.
     */
    private static JsonObject readAll() {
        try {
            if (Files.exists(FILE))
                return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
        return new JsonObject();
    }

    public static void save() {
        // Nothing is written before a load or after reset.
        if (loadedFor == null) return;
        // The file is re-read so other worlds' entries stay; only this world's key is replaced.
        JsonObject all = readAll();
        if (all == null) return;
        JsonArray arr = new JsonArray();
        for (Note n : NOTES) {
            JsonObject o = new JsonObject();
            o.addProperty("title", n.title);
            o.addProperty("text", n.text);
            o.addProperty("pinned", n.pinned);
            arr.add(o);
        }
        // An empty list removes the world's key instead of storing [].
        if (arr.isEmpty()) all.remove(loadedFor);
        else all.add(loadedFor, arr);
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(all), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** Forgets the loaded notes; they are read again on next use. */
    public static void reset() {
        loadedFor = null;
        NOTES.clear();
    }

    public static Note add(String title) {
        ensureLoaded();
        // Returns null when full; callers must check.
        if (NOTES.size() >= MAX_NOTES) return null;
        Note n = new Note(title, "", false);
        NOTES.add(n);
        save();
        return n;
    }

    public static void remove(Note n) {
        NOTES.remove(n);
        save();
    }

    public static int pinnedCount() {
        int c = 0;
        for (Note n : notes()) if (n.pinned) c++;
        return c;
    }

    /** @return false if the pin is at capacity and {@code n} is not already pinned. */
    public static boolean togglePin(Note n) {
        // Unpinning is always allowed; only pinning is refused at MAX_PINNED.
        if (!n.pinned && pinnedCount() >= MAX_PINNED) return false;
        n.pinned = !n.pinned;
        save();
        return true;
    }
}
