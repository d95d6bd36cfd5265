// Stand-in for Minecraft's net.minecraft.client.StringSplitter (reached via Font.getSplitter()): line splitting with the stand-in font metrics.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** Wraps {@code text} to {@code maxWidth}; each line comes back as a literal component. */
    public List<Component> splitLines(String text, int maxWidth, Style style) {
        List<Component> out = new ArrayList<>();
        for (String line : font.wrapPlain(text, maxWidth)) out.add(Component.literal(line));
        return out;
    }
}
