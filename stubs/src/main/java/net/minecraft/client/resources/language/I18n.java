// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: translates keys through the loaded language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        // Without args the text comes back unformatted, whereas Minecraft still formats it, so a
        // lone % there gives "Format error".
        if (args.length == 0) return format;
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
