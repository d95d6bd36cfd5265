// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour (optionally named after a ChatFormatting).
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** "#RRGGBB" or a colour name. */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // Any hex number that parses is masked to 24 bits by the constructor, so
                // "#1000000" gives 0 and "#-1" gives FFFFFF; Minecraft returns an error for values
                // below 0 or above FFFFFF.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? DataResult.success(fromLegacyFormat(f)) : DataResult.error(() -> "Invalid color name: " + text);
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : formatValue(); }

    public String formatValue() { return String.format(Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return serialize(); }
}
