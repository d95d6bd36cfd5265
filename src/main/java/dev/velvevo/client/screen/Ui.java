package dev.velvevo.client.screen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The shared drawing kit of every Velvevo screen: the current palette (set by {@link Theme#apply})
 * and the panels, rows, buttons and bars built from it.
 */
public final class Ui {

    private Ui() {
    }

    // The palette, in the order of Theme.palette. Plain statics: applyPalette swaps them.
    public static int FRAME = 0xff1a1f2e, FRAME_HI = 0xff39425f, FRAME_LO = 0xff0c0f18, OUTLINE = 0xff04050a;
    public static int DEEP = 0xff0d1019, INSET_HI = 0xff2c3550, DEEPER = 0xff06080d, ROW = 0xff111522;
    public static int ROW_HOVER = 0xff262d42, ROW_SELECTED = 0xff323b57, BUTTON = 0xff161b29, BUTTON_HOVER = 0xff1f263a;
    public static int SELECTED = 0xff1c2d4a, TEXT = 0xffdce3f5, TEXT_MUTED = 0xff8e9ab8, TEXT_DIM = 0xff586380;
    public static int ACCENT = 0xff4fd2ff, PURPLE = 0xffa77bff, GREEN = 0xff46e09a, GOLD = 0xffffc857;
    public static int RED = 0xffff5470, LOCKED = 0xff3c4560, SLOT = 0xff0b0e17, SHADOW = 0xff080a12;

    /** How a button is tinted. */
    public enum Style {
        NEUTRAL, SUCCESS, DANGER, PRIMARY, WARNING, NEBULA;

        int color() {
            return switch (this) {
                case NEUTRAL -> TEXT_MUTED;
                case SUCCESS -> GREEN;
                case DANGER -> RED;
                case PRIMARY -> ACCENT;
                case WARNING -> GOLD;
                case NEBULA -> PURPLE;
            };
        }
    }

    public static void applyPalette(Theme theme) {
        int[] p = theme.palette;
        FRAME = p[0]; FRAME_HI = p[1]; FRAME_LO = p[2]; OUTLINE = p[3];
        DEEP = p[4]; INSET_HI = p[5]; DEEPER = p[6]; ROW = p[7];
        ROW_HOVER = p[8]; ROW_SELECTED = p[9]; BUTTON = p[10]; BUTTON_HOVER = p[11];
        SELECTED = p[12]; TEXT = p[13]; TEXT_MUTED = p[14]; TEXT_DIM = p[15];
        ACCENT = p[16]; PURPLE = p[17]; GREEN = p[18]; GOLD = p[19];
        RED = p[20]; LOCKED = p[21]; SLOT = p[22]; SHADOW = p[23];
    }

    // ---- colours ----

    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF);
    }

    /** Mixes a into b per channel (alpha too); t = 0 gives a, t = 1 gives b. */
    public static int blend(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff, cb = (b >>> shift) & 0xff;
            out |= (Math.round(ca + (cb - ca) * t) & 0xff) << shift;
        }
        return out;
    }

    /** Moves each colour channel the share f of the way to white; alpha stays. */
    public static int brighten(int color, float f) {
        return blend(color, color | 0xFFFFFF, f) & 0xFFFFFF | (color & 0xFF000000);
    }

    // ---- text ----

    /** Cuts the text to fit max pixels, ending it with "…" when cut. */
    public static String ellipsize(Font font, String text, int max) {
        if (font.width(text) <= max) return text;
        int dots = font.width("…");
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end)) + dots > max) end--;
        return text.substring(0, end) + "…";
    }

    /** A section title with a short accent underline. */
    public static void header(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
        fill(g, x, y + font.lineHeight + 1, Math.min(24, font.width(text)), 1, color);
    }

    /** A small tag; returns its width. */
    public static int chip(GuiGraphics g, Font font, int x, int y, Component text, int color) {
        int w = font.width(text) + 6;
        fill(g, x, y, w, 11, withAlpha(color, 0x30));
        frame(g, x, y, w, 11, 0);
        g.drawString(font, text, x + 3, y + 2, color, false);
        return w;
    }

    // ---- shapes ----

    public static void fill(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) g.fill(x, y, x + w, y + h, color);
    }

    /** A rectangle with its corners cut by r pixels. */
    public static void round(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        r = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < r; i++) {
            int cut = r - i;
            fill(g, x + cut, y + i, w - 2 * cut, 1, color);
            fill(g, x + cut, y + h - 1 - i, w - 2 * cut, 1, color);
        }
        fill(g, x, y + r, w, h - 2 * r, color);
    }

    /** A one-pixel outline; with colour 0 it only draws the outline, else it fills first. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (color != 0) fill(g, x, y, w, h, color);
        fill(g, x, y, w, 1, FRAME_HI);
        fill(g, x, y + h - 1, w, 1, OUTLINE);
        fill(g, x, y, 1, h, FRAME_HI);
        fill(g, x + w - 1, y, 1, h, OUTLINE);
    }

    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        frame(g, x, y, w, h, FRAME);
    }

    /** A sunken well: dark fill, shadowed top-left edge, lit bottom-right edge. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h, int color) {
        fill(g, x, y, w, h, color);
        fill(g, x, y, w, 1, FRAME_LO);
        fill(g, x, y, 1, h, FRAME_LO);
        fill(g, x, y + h - 1, w, 1, INSET_HI);
        fill(g, x + w - 1, y, 1, h, INSET_HI);
    }

    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        inset(g, x, y, w, h, DEEP);
    }

    /** A raised panel with an outline, for dialogs and menus. */
    public static void card(GuiGraphics g, int x, int y, int w, int h) {
        fill(g, x - 1, y - 1, w + 2, h + 2, OUTLINE);
        frame(g, x, y, w, h, FRAME);
    }

    /** An 18×18 item slot. */
    public static void slot(GuiGraphics g, int x, int y) {
        inset(g, x, y, 18, 18, SLOT);
    }

    /** A soft halo around a rectangle; strength scales its alpha. */
    public static void glow(GuiGraphics g, int x, int y, int w, int h, int color, float strength) {
        for (int i = 1; i <= 3; i++) {
            int a = (int) (60 * strength / i);
            if (a <= 0) continue;
            int c = withAlpha(color, a);
            fill(g, x - i, y - i, w + 2 * i, 1, c);
            fill(g, x - i, y + h + i - 1, w + 2 * i, 1, c);
            fill(g, x - i, y - i + 1, 1, h + 2 * i - 2, c);
            fill(g, x + w + i - 1, y - i + 1, 1, h + 2 * i - 2, c);
        }
    }

    /** A line of the given width, drawn as small squares along its length. */
    public static void line(GuiGraphics g, float x1, float y1, float x2, float y2, float width, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
        int s = Math.max(1, Math.round(width));
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(x1 + dx * i / steps - s / 2f), py = Math.round(y1 + dy * i / steps - s / 2f);
            g.fill(px, py, px + s, py + s, color);
        }
    }

    /** A filled triangle, one row at a time. */
    public static void triangle(GuiGraphics g, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        int top = (int) Math.floor(Math.min(y1, Math.min(y2, y3)));
        int bottom = (int) Math.ceil(Math.max(y1, Math.max(y2, y3)));
        float[][] edges = {{x1, y1, x2, y2}, {x2, y2, x3, y3}, {x3, y3, x1, y1}};
        for (int y = top; y < bottom; y++) {
            float cy = y + 0.5f, lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (float[] e : edges) {
                if ((cy < e[1]) == (cy < e[3])) continue;
                float x = e[0] + (cy - e[1]) * (e[2] - e[0]) / (e[3] - e[1]);
                lo = Math.min(lo, x);
                hi = Math.max(hi, x);
            }
            if (lo < hi) g.fill(Math.round(lo), y, Math.round(hi), y + 1, color);
        }
    }

    public static void progressBar(GuiGraphics g, int x, int y, int w, int h, double frac, int color) {
        fill(g, x, y, w, h, DEEPER);
        fill(g, x, y, (int) Math.round(w * Math.max(0, Math.min(1, frac))), h, color);
    }

    /** The thin scroll indicator beside a list; nothing when everything fits. */
    public static void scrollbar(GuiGraphics g, int x, int y, int h, int scroll, int max, int visible, int total) {
        if (total <= visible || max <= 0) return;
        inset(g, x, y, 4, h, DEEPER);
        int thumb = Math.max(8, (h - 2) * visible / total);
        int ty = y + 1 + (h - 2 - thumb) * Math.max(0, Math.min(scroll, max)) / max;
        fill(g, x + 1, ty, 2, thumb, TEXT_MUTED);
    }

    // ---- widgets drawn by hand ----

    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, Component text,
                              int mx, int my, Style style) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        int accent = style.color();
        fill(g, x, y, w, h, hover ? BUTTON_HOVER : BUTTON);
        fill(g, x, y + h - 1, w, 1, hover ? brighten(accent, 0.2f) : accent);
        String label = ellipsize(font, text.getString(), w - 4);
        g.drawString(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2,
                hover ? TEXT : blend(TEXT, accent, 0.3f), false);
    }

    public static void iconButton(GuiGraphics g, Font font, int x, int y, int w, int h, Icon icon,
                                  Component text, int mx, int my, Style style, int iconColor) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        fill(g, x, y, w, h, hover ? BUTTON_HOVER : BUTTON);
        fill(g, x, y + h - 1, w, 1, style.color());
        String label = text.getString();
        int iw = icon.width();
        int tw = label.isEmpty() ? 0 : font.width(label) + 3;
        int ix = x + (w - iw - tw) / 2;
        icon.draw(g, ix, y + (h - icon.height()) / 2, 1, hover ? brighten(iconColor, 0.2f) : iconColor);
        if (!label.isEmpty()) {
            label = ellipsize(font, label, w - iw - 6);
            g.drawString(font, label, ix + iw + 3, y + (h - 8) / 2, hover ? TEXT : TEXT_MUTED, false);
        }
    }

    /** A 20×20 square icon button of the side rails; returns whether the mouse is over it. */
    public static boolean sideButton(GuiGraphics g, int x, int y, Icon icon, boolean active,
                                     int mx, int my, int accent) {
        boolean hover = mx >= x && mx < x + 20 && my >= y && my < y + 20;
        fill(g, x, y, 20, 20, active ? withAlpha(accent, 0x40) : hover ? BUTTON_HOVER : BUTTON);
        if (active) fill(g, x, y, 1, 20, accent);
        icon.draw(g, x + (20 - icon.width()) / 2, y + (20 - icon.height()) / 2, 1,
                active || hover ? accent : TEXT_MUTED);
        return hover;
    }

    /** Draws an item scaled to size pixels. */
    public static void item(GuiGraphics g, ItemStack stack, float x, float y, float size) {
        if (stack == null || stack.isEmpty()) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(size / 16f, size / 16f, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    // ---- animation ----

    private static final Map<String, double[]> ANIM = new HashMap<>();

    /**
     * A value per key that eases towards 1 while on is true and back to 0 otherwise, over about
     * 150 ms of real time.
     */
    public static float anim(String key, boolean on) {
        double now = System.nanoTime() / 1e9;
        double[] s = ANIM.computeIfAbsent(key, k -> new double[]{on ? 1 : 0, now});
        double step = (now - s[1]) / 0.15;
        s[1] = now;
        s[0] = on ? Math.min(1, s[0] + step) : Math.max(0, s[0] - step);
        return (float) s[0];
    }
}
