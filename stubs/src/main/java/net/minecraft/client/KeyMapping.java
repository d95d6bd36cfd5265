// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named, rebindable key with click counting; every mapping created is listed by name.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final List<String> CATEGORY_ORDER = List.of("key.categories.movement", "key.categories.gameplay",
            "key.categories.inventory", "key.categories.creative", "key.categories.multiplayer",
            "key.categories.ui", "key.categories.misc");

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = key;
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    // ---- host side ----

    /** Every mapping created so far, in creation order. */
    public static Collection<KeyMapping> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }

    /** The mapping with this name (e.g. "key.velvevo.open_quests"), or null. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** Counts one press, as if its key had been hit once. */
    public void press() {
        clickCount++;
    }

    /** A key went down: counts a click on every mapping bound to it whose modifier matches {@code mods}. */
    public static void click(InputConstants.Key key, int mods) {
        for (KeyMapping m : mappingsFor(key, mods)) m.clickCount++;
    }

    /** A key went down or up: sets the held state of every mapping bound to it. */
    public static void set(InputConstants.Key key, int mods, boolean down) {
        for (KeyMapping m : mappingsFor(key, down ? mods : -1)) m.setDown(down);
    }

    private static List<KeyMapping> mappingsFor(InputConstants.Key key, int mods) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : ALL.values())
            if (m.key.equals(key) && (mods < 0 || m.keyModifier.isActive(mods) || isModifierKey(key))) out.add(m);
        return out;
    }

    private static boolean isModifierKey(InputConstants.Key key) {
        int v = key.getValue();
        return key.getType() == InputConstants.Type.KEYSYM && v >= 340 && v <= 347;
    }

    public static void releaseAll() {
        // This stub clears only the held state and keeps pending click counts, whereas Minecraft's
        // releaseAll also sets every mapping's click count back to zero.
        for (KeyMapping m : ALL.values()) m.isDown = false;
    }

    /** Rebuilds the key lookup; the stand-in looks keys up directly, so nothing to do. */
    public static void resetMapping() {
    }

    // ---- mod side ----

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.key = key;
        this.keyModifier = modifier;
    }

    public void setToDefault() {
        setKeyModifierAndCode(KeyModifier.NONE, defaultKey);
    }

    public boolean isDefault() {
        return key.equals(defaultKey) && keyModifier == KeyModifier.NONE;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key) && keyModifier == other.keyModifier;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(keyModifier.combinedName(key.getDisplayName().getString()));
    }

    @Override
    public int compareTo(KeyMapping other) {
        if (!category.equals(other.category)) {
            int a = CATEGORY_ORDER.indexOf(category), b = CATEGORY_ORDER.indexOf(other.category);
            if (a >= 0 || b >= 0) {
                if (a < 0) return 1;
                if (b < 0) return -1;
                return Integer.compare(a, b);
            }
            return I18n.get(category).compareTo(I18n.get(other.category));
        }
        return I18n.get(name).compareTo(I18n.get(other.name));
    }
}
