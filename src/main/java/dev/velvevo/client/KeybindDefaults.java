/*
 * Stores one set of recommended key bindings in a JSON file in the config directory and applies
 * them to the live key mappings. saveCurrent writes every mapping's key and modifier under its
 * action name, together with a time-based version string. apply copies the file's entries back
 * onto the mappings, and checkOnStartup calls apply only when the file's version differs from the
 * one held in ClientSettings. Both saveCurrent and apply write that version to ClientSettings,
 * which is how the file and the settings stay in step.
 */
package dev.velvevo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * Recommended keybind defaults, stored in the config dir. On client startup
 * they are re-applied once whenever the file's version differs from the last
 * applied one.
 */
public final class KeybindDefaults {

    private KeybindDefaults() {
    }

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvevo_keybinds.json");
    /**
     * Set on the first checkOnStartup call, so later calls in the same session return at once.
     */
    private static boolean checked;

    public static boolean exists() {
        return Files.exists(FILE);
    }

    /** Saves the player's CURRENT keybinds as the new recommended defaults. */
    public static void saveCurrent() {
        JsonObject binds = new JsonObject();
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            JsonObject o = new JsonObject();
            o.addProperty("key", k.getKey().getName());
            o.addProperty("modifier", k.getKeyModifier().name());
            binds.add(k.getName(), o);
        }
        JsonObject root = new JsonObject();
        // The current time in milliseconds serves as the version, so every save produces a new one
        // that clients holding a different stored version will apply on their next startup.
        String version = String.valueOf(System.currentTimeMillis());
        root.addProperty("version", version);
        root.add("binds", binds);
        // A failed write is ignored; the version below is still recorded.
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Recording the version marks this file as already applied on this client, since it holds
        // this client's own current binds.
        ClientSettings.keybindDefaultsVersion = version;
        ClientSettings.save();
    }

    /** Applies the saved defaults to all controls that have an entry. */
    public static boolean apply() {
        JsonObject root = read();
        // A missing, unreadable or non-object file, or one without binds, returns false and
        // changes nothing.
        if (root == null || !root.has("binds")) {
            return false;
        }
        JsonObject binds = root.getAsJsonObject("binds");
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            // Mappings with no entry keep their present binding.
            if (binds.has(k.getName())) {
                try {
                    JsonObject o = binds.getAsJsonObject(k.getName());
                    // A missing modifier counts as NONE; a malformed entry throws inside the try
                    // and is skipped, leaving that mapping as it was.
                    KeyModifier mod = KeyModifier.valueFromString(o.has("modifier")
                            ? o.get("modifier").getAsString() : "NONE");
                    k.setKeyModifierAndCode(mod, InputConstants.getKey(o.get("key").getAsString()));
                } catch (Exception ignored) {
                }
            }
        }
        // Rebuilds the key-to-mapping lookup so the changed keys take effect, then persists them
        // in the game options.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        // Remember the applied version so startup doesn't re-apply it.
        if (root.has("version")) {
            ClientSettings.keybindDefaultsVersion = root.get("version").getAsString();
            ClientSettings.save();
        }
        return true;
    }

    /** action-name → "KEY|MODIFIER" snapshot of the saved defaults (for diffing). */
    public static Map<String, String> asSnapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject root = read();
        if (root == null || !root.has("binds")) {
            return out;
        }
        // Entries come out in file order, each as the key name, a bar and the modifier name, with
        // a missing modifier written as NONE.
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("binds").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            out.put(e.getKey(), o.get("key").getAsString() + "|"
                    + (o.has("modifier") ? o.get("modifier").getAsString() : "NONE"));
        }
        return out;
    }

    /** Called once on startup: re-applies the saved defaults if their version changed. */
    public static void checkOnStartup() {
        if (checked) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried later in the session.
        checked = true;
        JsonObject root = read();
        if (root == null || !root.has("version")) {
            return;
        }
        // Equal versions mean this file was already applied, or was saved on this client, so the
        // player's current binds are kept.
        if (root.get("version").getAsString().equals(ClientSettings.keybindDefaultsVersion)) {
            return;
        }
        apply();
    }

    /**
     * Returns null when the file is missing, cannot be read, is not JSON, or has a root that is
     * not an object.
     */
    private static JsonObject read() {
        try {
            if (!Files.exists(FILE)) {
                return null;
            }
            return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
