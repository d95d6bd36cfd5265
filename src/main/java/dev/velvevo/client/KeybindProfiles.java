package dev.velvevo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * Keybind snapshots + named profiles. A snapshot is a plain map of
 * action-name → "KEY|MODIFIER" captured from (or applied to) the live
 * {@link KeyMapping}s. Profiles add labels and file persistence; the
 * interchange JSON wraps a snapshot under "binds".
 */
public final class KeybindProfiles {

    private KeybindProfiles() {
    }

    /** Captures the current bindings as an action→"KEY|MODIFIER" map. */
    public static Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            // One entry per action, e.g. "key.keyboard.g|SHIFT". The name comes from the
            // KeyModifier enum.
            out.put(k.getName(), k.getKey().getName() + "|" + k.getKeyModifier().name());
        }
        return out;
    }

    /** Applies a snapshot and saves the options. Returns how many changed. */
    public static int apply(Map<String, String> snap) {
        return apply(snap, true);
    }

    /** Applies a snapshot, only touching actions whose bind actually differs. Returns how many changed. */
    public static int apply(Map<String, String> snap, boolean save) {
        int changed = 0;
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            String v = snap.get(k.getName());
            if (v == null) {
                continue;
            }
            // Limit 2 splits only at the first '|'. A value with no '|' gets modifier NONE.
            String[] parts = v.split("\\|", 2);
            try {
                InputConstants.Key key = InputConstants.getKey(parts[0]);
                KeyModifier mod = KeyModifier.valueFromString(parts.length > 1 ? parts[1] : "NONE");
                // Unchanged binds are neither touched nor counted, so the return value is the
                // number actually rebound.
                if (!key.equals(k.getKey()) || mod != k.getKeyModifier()) {
                    k.setKeyModifierAndCode(mod, key);
                    changed++;
                }
            } catch (Exception ignored) {
            }
        }
        // Runs even when nothing changed. save=false lets the caller defer options.save.
        KeyMapping.resetMapping();
        if (save) {
            Minecraft.getInstance().options.save();
        }
        return changed;
    }

    /** Renders a snapshot as the interchange JSON. */
    public static String toJson(Map<String, String> snap) {
        JsonObject o = new JsonObject();
        // Format marker. fromJson does not check it; only "binds" matters on import.
        o.addProperty("velvevo_keybinds", 1);
        JsonObject b = new JsonObject();
        snap.forEach(b::addProperty);
        o.add("binds", b);
        return new GsonBuilder().setPrettyPrinting().create().toJson(o);
    }

    /** Parses the interchange JSON (or a bare action→bind object) into a snapshot. */
    public static Map<String, String> fromJson(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // Without "binds", the whole object is read as the map. Non-primitive values are dropped.
        // Invalid JSON or a non-object root throws to the caller.
        JsonObject b = o.has("binds") ? o.getAsJsonObject("binds") : o;
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    // ---- named profiles, persisted in the config dir ------------------------

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvevo_keybind_profiles.json");

    /** Set when the last readAll found the file but could not read or parse it. */
    private static boolean readFailed;

    /**
     * A missing or unparsable file reads as empty. After an unparsable read, a following
     * writeAll leaves the existing file untouched.
     */
    private static JsonObject readAll() {
        readFailed = false;
        try {
            if (Files.exists(FILE)) {
                return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception ignored) {
            readFailed = true;
        }
        return new JsonObject();
    }

    private static void writeAll(JsonObject all) {
        if (readFailed) {
            return;
        }
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(all), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public static List<String> profiles() {
        // Profile names come back in file order.
        return new ArrayList<>(readAll().keySet());
    }

    public static void saveProfile(String name) {
        JsonObject all = readAll();
        JsonObject b = new JsonObject();
        snapshot().forEach(b::addProperty);
        // Saving under an existing name replaces that profile.
        all.add(name, b);
        writeAll(all);
    }

    public static Map<String, String> loadProfile(String name) {
        JsonObject all = readAll();
        Map<String, String> out = new LinkedHashMap<>();
        if (all.has(name)) {
            for (Map.Entry<String, JsonElement> e : all.getAsJsonObject(name).entrySet()) {
                // No per-entry guard: a non-primitive value throws out of loadProfile.
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    public static void deleteProfile(String name) {
        JsonObject all = readAll();
        // The file is rewritten even when the name was absent.
        all.remove(name);
        writeAll(all);
    }
}
