// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed metrics (every char 6 px wide, lines 9 px high) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    public int width(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++; // formatting code: no width
                continue;
            }
            if (!Character.isLowSurrogate(c)) n++;
        }
        return n * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.toPlainString(text));
    }

    /** The longest prefix of {@code text} no wider than {@code width}. */
    public String plainSubstrByWidth(String text, int width) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(c)) w += CHAR_WIDTH;
            if (w > width) return text.substring(0, i);
        }
        return text;
    }

    /** Word-wraps {@code text} to lines no wider than {@code maxWidth}; '\n' always breaks. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // The component's styles are dropped and each line carries Style.EMPTY, whereas
        // Minecraft's split keeps the style of each part.
        for (String line : wrapPlain(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** Plain-string word wrap shared by the stand-in widgets. */
    public List<String> wrapPlain(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (width(rest) > maxWidth) {
                String fit = plainSubstrByWidth(rest, Math.max(maxWidth, CHAR_WIDTH));
                int cut = rest.charAt(fit.length()) == ' ' ? fit.length() : fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, Math.min(fit.length(), maxChars));
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut);
                if (rest.startsWith(" ")) rest = rest.substring(1);
            }
            out.add(rest);
        }
        return out;
    }
}
