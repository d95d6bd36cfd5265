// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: keyboard/mouse key ids and their names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_T = 84;

    private static final Map<String, Key> BY_NAME = new HashMap<>();
    /** GLFW key codes of the named keys that are not letters, digits, F-keys or keypad digits. */
    private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();

    static {
        String[] named = {
            "32 space", "39 apostrophe", "44 comma", "45 minus", "46 period", "47 slash", "59 semicolon",
            "61 equal", "91 left.bracket", "92 backslash", "93 right.bracket", "96 grave.accent",
            "161 world.1", "162 world.2", "256 escape", "257 enter", "258 tab", "259 backspace",
            "260 insert", "261 delete", "262 right", "263 left", "264 down", "265 up", "266 page.up",
            "267 page.down", "268 home", "269 end", "280 caps.lock", "281 scroll.lock", "282 num.lock",
            "283 print.screen", "284 pause", "330 keypad.decimal", "331 keypad.divide",
            "332 keypad.multiply", "333 keypad.subtract", "334 keypad.add", "335 keypad.enter",
            "336 keypad.equal", "340 left.shift", "341 left.control", "342 left.alt", "343 left.win",
            "344 right.shift", "345 right.control", "346 right.alt", "347 right.win", "348 menu"};
        for (String n : named) {
            int sp = n.indexOf(' ');
            KEYBOARD_NAMES.put(Integer.parseInt(n.substring(0, sp)), n.substring(sp + 1));
        }
        for (int c = 'A'; c <= 'Z'; c++) KEYBOARD_NAMES.put(c, String.valueOf((char) (c + 32)));
        for (int c = '0'; c <= '9'; c++) KEYBOARD_NAMES.put(c, String.valueOf((char) c));
        for (int i = 0; i < 25; i++) KEYBOARD_NAMES.put(290 + i, "f" + (i + 1));
        for (int i = 0; i < 10; i++) KEYBOARD_NAMES.put(320 + i, "keypad." + i);
        for (Map.Entry<Integer, String> e : KEYBOARD_NAMES.entrySet()) Type.KEYSYM.getOrCreate(e.getKey());
        for (int b = 0; b < 8; b++) Type.MOUSE.getOrCreate(b);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        Key k = BY_NAME.get(name);
        if (k != null) return k;
        for (Type t : Type.values()) {
            String prefix = t.prefix + ".";
            if (name.startsWith(prefix)) {
                try {
                    // The parsed number goes straight to getOrCreate, so a mouse name not created
                    // yet, such as "key.mouse.10", gives button 10 named "key.mouse.11". Minecraft
                    // subtracts one from mouse numbers here, so the same name gives button 9.
                    return t.getOrCreate(Integer.parseInt(name.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key k = keys.get(value);
            if (k != null) return k;
            String name = nameOf(this, value); // may run InputConstants' static set-up first
            k = keys.get(value);
            if (k == null) {
                k = new Key(name, this, value);
                keys.put(value, k);
                BY_NAME.put(name, k);
            }
            return k;
        }

        private static String nameOf(Type t, int v) {
            return switch (t) {
                case KEYSYM -> "key.keyboard." + (v == -1 ? "unknown" : KEYBOARD_NAMES.getOrDefault(v, String.valueOf(v)));
                case SCANCODE -> "scancode." + v;
                case MOUSE -> "key.mouse." + switch (v) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(v + 1);
                };
            };
        }
    }

    /** One key or mouse button; instances are unique per type and value. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** A readable label: "K", "Left Shift", "Keypad 1", "Right Button", "Not Bound". */
        public Component getDisplayName() {
            // Builds a fixed English literal from the key's name. Minecraft's Key gives a
            // translatable component for named keys and asks GLFW for the printed character of
            // layout-dependent keys.
            return Component.literal(displayString());
        }

        private String displayString() {
            if (type == Type.KEYSYM && value == -1) return "Not Bound";
            if (type == Type.SCANCODE) return "Scancode " + value;
            String rest = name.substring(type.prefix.length() + 1);
            if (type == Type.MOUSE && rest.chars().allMatch(Character::isDigit)) return "Button " + rest;
            StringBuilder sb = new StringBuilder();
            for (String part : rest.split("\\.")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
            }
            if (type == Type.MOUSE) sb.append(" Button");
            return sb.toString();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
