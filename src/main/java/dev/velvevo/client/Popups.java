package dev.velvevo.client;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.NoticeScreen;
import dev.velvevo.client.screen.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Toast-style HUD popups that slide in from the right edge and auto-dismiss —
 * the in-game surfacing for pushed notices and quest completions. They stack
 * in the top_right position through {@link HudLayout}, using the notice
 * scale/opacity settings.
 */
public final class Popups {
    private static final int W = 210;
    private static final int H = 44;
    private static final int MAX = 3;
    private static final String POS = "top_right";
    /**
     * The 5000 ms lifetime includes the 220 ms slide-in and the 260 ms slide-out.
     */
    private static final long LIFETIME = 5000L;
    private static final long SLIDE_IN = 220L;
    private static final long SLIDE_OUT = 260L;

    private Popups() {}

    private record Popup(String kind, Component header, Component title, Component text,
                         ItemStack icon, int color, long start) {}

    private static final List<Popup> ACTIVE = new ArrayList<>();

    /** Toast for a notice. */
    public static void notice(String kind, Component title, Component text) {
        // A null header selects the notice layout in draw(); quest toasts always pass one.
        add(new Popup(kind, null, title, text, ItemStack.EMPTY,
                NoticeScreen.color(kind), System.currentTimeMillis()));
    }

    /** Toast shaped like a quest card: header, then the quest name, with the
     *  given item icon leading the row. */
    public static void quest(Component header, Component title, ItemStack icon) {
        add(new Popup("quest", header, title, Component.empty(), icon, Ui.GOLD,
                System.currentTimeMillis()));
    }

    private static void add(Popup p) {
        // While popups are off, new toasts are dropped, not queued for later.
        if (!ClientSettings.noticePopups) return;
        // Newest goes first, and the oldest beyond MAX (3) are discarded.
        ACTIVE.add(0, p);
        while (ACTIVE.size() > MAX) ACTIVE.remove(ACTIVE.size() - 1);
    }

    public static void clear() {
        ACTIVE.clear();
    }

    private record Slot(Popup popup, int x, int y, float scale, float slide, long age) {}

    /** Built in {@link #reserve}, drawn in {@link #render}. */
    private static final List<Slot> SLOTS = new ArrayList<>();

    /**
     * Toasts show while the GUI is visible, or while a screen is open even if the GUI is hidden.
     */
    private static boolean visible(Minecraft mc) {
        return !ACTIVE.isEmpty() && mc.player != null
                && (!mc.options.hideGui || mc.screen != null);
    }

    /** Prune expired toasts and reserve the space the popup stack occupies this
     *  frame. Must run after HudLayout.beginFrame. */
    public static void reserve(GuiGraphics g, DeltaTracker dt) {
        SLOTS.clear();
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Pruning happens only here, so render() alone never drops expired toasts.
        ACTIVE.removeIf(popup -> now - popup.start() > LIFETIME);
        // Turning popups off also removes the toasts already on screen.
        if (!ClientSettings.noticePopups) ACTIVE.clear();
        if (!visible(mc)) return;
        // noticeScale is a percentage. With 100 and a toast factor of 1 the scale is 1.0.
        float scale = ClientSettings.noticeScale / 100f * ClientSettings.toastFactor();
        for (Popup p : ACTIVE) {
            long age = now - p.start();
            // slide runs from 1 to 0 over the first 220 ms, stays 0, then runs from 0 to 1 over
            // the last 260 ms. Example: age 110 gives t 0.5, and ease 0.5 gives slide 0.5.
            float slide = age < SLIDE_IN ? 1f - ease(age / (float) SLIDE_IN)
                    : age > LIFETIME - SLIDE_OUT
                            ? ease(Math.min(1f, (age - (LIFETIME - SLIDE_OUT)) / (float) SLIDE_OUT)) : 0f;
            // Reserved height shrinks with slide so toasts below glide up. At slide 1 nothing is
            // reserved and the toast is skipped, so it is not drawn on its very first frame.
            int space = Math.round(H * (1f - slide));
            if (space <= 0) continue;
            int[] at = HudLayout.place(g, POS, W, space, scale);
            SLOTS.add(new Slot(p, at[0], at[1], scale, slide, age));
        }
    }

    /** Draw whatever the reservation produced. */
    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        for (Slot s : SLOTS) {
            // At slide 1 the toast moves its full scaled width plus 8 to the right, past the
            // screen edge.
            float dx = s.slide() * (W * s.scale() + 8);
            g.pose().pushPose();
            // Depth 400 draws the toast in front of HUD content drawn at lower depth.
            g.pose().translate(s.x() + dx, s.y(), 400f);
            g.pose().scale(s.scale(), s.scale(), 1f);
            draw(g, mc.font, s.popup(), s.age());
            g.pose().popPose();
        }
    }

    /** Smoothstep ease in/out. */
    private static float ease(float t) {
        // Clamping keeps the curve within 0 to 1 for ages just outside a slide window.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static void draw(GuiGraphics g, net.minecraft.client.gui.Font font, Popup p, long age) {
        // Opacity is a percentage mapped to 0–255. Example: 50 gives 127.
        int op = ClientSettings.noticeOpacity * 255 / 100;
        Ui.frame(g, 0, 0, W, H, Ui.withAlpha(Ui.FRAME, op));
        // icon well — the kind's symbol, or the given item icon
        Ui.inset(g, 7, 7, 30, 30, Ui.DEEP);
        Ui.fill(g, 8, 8, 28, 1, Ui.withAlpha(p.color(), 80));
        int tx = 45;
        int right = W - 8;
        if (!p.icon().isEmpty()) {
            Ui.item(g, p.icon(), 22f, 22f, 18f);
        } else {
            Icon icon = NoticeScreen.icon(p.kind());
            icon.draw(g, 18, 18, 1, p.color());
        }
        if (p.header() != null) {
            // quest-style: coloured header, name beneath
            g.drawString(font, Ui.ellipsize(font, p.header().getString(), right - tx),
                    tx, 10, p.color(), false);
            g.drawString(font, Ui.ellipsize(font, p.title().getString(), right - tx),
                    tx, 24, Ui.TEXT, false);
        } else {
            // notices show the open-notices key as a chip, and a hint when there is no text
            net.minecraft.network.chat.Component key = VelvevoClient.OPEN_NOTICES.getTranslatedKeyMessage();
            // The chip is the key text plus 8 pixels of padding. The title gives up that width
            // plus a 6-pixel gap.
            int keyW = font.width(key) + 8;
            g.drawString(font, Ui.ellipsize(font, p.title().getString(), right - tx - keyW - 6),
                    tx, 10, Ui.TEXT, false);
            Ui.chip(g, font, right - keyW, 9, key, Ui.TEXT_MUTED);
            net.minecraft.network.chat.Component line = p.text().getString().isBlank()
                    ? net.minecraft.network.chat.Component.translatable("velvevo.notice.toast_hint", key)
                    : p.text();
            g.drawString(font, Ui.ellipsize(font, line.getString(), right - tx),
                    tx, 24, Ui.TEXT_DIM, false);
        }
        // draining lifetime bar along the bottom edge
        float left = Math.max(0f, 1f - age / (float) LIFETIME);
        Ui.fill(g, 3, H - 3, Math.round((W - 6) * left), 1, Ui.withAlpha(p.color(), 176));
    }
}
