// Stand-in for Minecraft's net.minecraft.client.Options: key mappings (vanilla ones plus registered), a few settings, saved to <run>/options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 291, "key.categories.misc");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>(1.0);
    private final Path file;

    /**
     * Unlike Minecraft's Options, whose constructor ends by calling load(), this one only builds
     * the mappings and the file path, so load() must be called separately.
     */
    public Options(Minecraft minecraft, Path gameDirectory) {
        for (int i = 0; i < 9; i++)
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        // Only these eighteen mappings and the nine hotbar slots are built in here; Minecraft's
        // Options also has others, such as fullscreen and advancements.
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keySprint, keyDrop, keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand,
                keyScreenshot, keyTogglePerspective, keySwapOffhand));
        all.addAll(Arrays.asList(keyHotbarSlots));
        keyMappings = all.toArray(new KeyMapping[0]);
        file = gameDirectory.resolve("options.txt");
    }

    public Options(Minecraft minecraft) {
        this(minecraft, FMLPaths.GAMEDIR.get());
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Double> notificationDisplayTime() {
        return notificationDisplayTime;
    }

    /** Adds a mapping to {@link #keyMappings} (RegisterKeyMappingsEvent). */
    public void addKeyMapping(KeyMapping mapping) {
        KeyMapping[] next = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        next[keyMappings.length] = mapping;
        keyMappings = next;
    }

    /** Reads options.txt: "guiScale:N" and "key_NAME:KEYNAME[:MODIFIER]" lines. Missing file keeps defaults. */
    public void load() {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String k = line.substring(0, colon), v = line.substring(colon + 1);
                try {
                    if (k.equals("guiScale")) guiScale.set(Integer.parseInt(v));
                    else if (k.equals("hideGui")) hideGui = Boolean.parseBoolean(v);
                    else if (k.startsWith("key_")) {
                        String[] parts = v.split(":", 2);
                        for (KeyMapping m : keyMappings)
                            if (m.getName().equals(k.substring(4)))
                                m.setKeyModifierAndCode(parts.length > 1 ? KeyModifier.valueFromString(parts[1]) : KeyModifier.NONE,
                                        InputConstants.getKey(parts[0]));
                    }
                } catch (RuntimeException ignored) {
                    // a bad line is skipped
                }
            }
        } catch (IOException ignored) {
        }
        KeyMapping.resetMapping();
    }

    /**
     * Writes only guiScale, hideGui and the key lines, where Minecraft writes every option it has.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("guiScale:" + guiScale.get());
        lines.add("hideGui:" + hideGui);
        for (KeyMapping m : keyMappings)
            lines.add("key_" + m.getName() + ":" + m.getKey().getName()
                    + (m.getKeyModifier() != KeyModifier.NONE ? ":" + m.getKeyModifier().name() : ""));
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }
}
