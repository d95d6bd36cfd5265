/*
 * Shows a scrollable panel of client settings grouped into sections, and each control writes
 * straight into the static fields of ClientSettings as soon as it is used. renderContent lays out
 * every row from top to bottom each frame by passing a running y coordinate through section, row,
 * toggleRow and percentRow. It then records the total height so that the next frame can clamp the
 * scroll offset. A JSON snapshot, taken on open and after each save, is compared with the live
 * settings to decide whether Save glows and whether closing asks to discard. Discarding restores
 * that snapshot and reapplies the theme before returning to the parent screen.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonObject;

import dev.velvevo.client.ClientSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Client-side settings: appearance, HUD, notifications and controls. */
public class SettingsScreen extends PanelScreen {

    /**
     * Vertical step of one settings row in pixels; hover highlights and click areas use ROW - 2,
     * so neighbouring rows keep a 2-pixel gap.
     */
    private static final int ROW = 22;
    /**
     * Stored tracker-position values; an entry's index here is also its dropdown index, and each
     * string is appended to a translation key to build its label.
     */
    private static final String[] TRACKER_POS = {"top_right", "top_left", "middle_right", "middle_left"};
    /**
     * Percentage choices for percentRow; a stored value missing from the list still shows as its
     * own text, but the first entry is highlighted.
     */
    private static final int[] TRACKER_SCALES = {50, 75, 100, 125, 150, 200};
    private static final int[] OPACITIES = {0, 25, 40, 55, 70, 85, 100};

    /**
     * Pixel offset of the content; it is only clamped at the start of renderContent, against the
     * height measured on the previous frame.
     */
    private double scroll;
    /**
     * Stays 0 until the first frame ends, so the first frame always has a maximum scroll of 0.
     */
    private int contentHeight;

    private JsonObject saved;

    /**
     * Live edits change ClientSettings directly, so unsaved changes are found by comparing its
     * JSON with the snapshot taken on open or on the last save. The key-binding screen saves the
     * modpack-defaults version behind this screen, so the snapshot follows that field.
     */
    private boolean dirty() {
        // Writing into the snapshot itself means a later discard through fromJson(saved) restores
        // the current key-binding version rather than the one seen on open.
        saved.addProperty("keybindDefaultsVersion", ClientSettings.keybindDefaultsVersion);
        return !ClientSettings.toJson().equals(saved);
    }

    public SettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.settings.title"), parent, 420, 320);
        saved = ClientSettings.toJson();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 14;
        int w = pw - 28;
        int top = py + 26;
        int bottom = py + ph - 30;
        // The control column is right-aligned and at most 170 wide; with pw 420, w is 392, cw is
        // min(170, 196) = 170 and cx is x + 222.
        int cw = Math.min(170, w / 2);
        int cx = x + w - cw;
        int maxScroll = Math.max(0, contentHeight - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // The scissor and clipHits limit drawing and clicks to the viewport; both are undone
        // before the footer is drawn, so its buttons outside the viewport stay clickable.
        g.enableScissor(px + 2, top, px + pw - 2, bottom);
        clipHits(top, bottom);
        // start records the scrolled origin, so the contentHeight computed from it is the same at
        // any scroll position.
        int y = top + 4 - (int) scroll;
        int start = y;

        y = section(g, "appearance", Icon.PALETTE, x, y, w);
        // An empty theme means following the server theme: the swatch shows the server theme and
        // the label names it through the theme_server text.
        Theme own = Theme.byId(ClientSettings.theme.isEmpty() ? ClientSettings.serverTheme : ClientSettings.theme);
        Component themeText = ClientSettings.theme.isEmpty()
                ? Component.translatable("velvevo.settings.theme_server", Theme.byId(ClientSettings.serverTheme).displayName())
                : own.displayName();
        // row returns the y below the row, so controls placed on that row use y - ROW to get back
        // to its top.
        y = row(g, "theme", x, y, cx, mx, my);
        themeSwatch(g, own, cx, y - ROW + 3);
        iconButton(g, cx + 16, y - ROW + 2, cw - 16, 16, Icon.PALETTE, themeText, mx, my, Ui.Style.NEBULA,
                Ui.PURPLE, () -> minecraft.setScreen(new ThemeScreen(this, false)));
        if (hoverBox(mx, my, cx + 16, y - ROW + 2, cw - 16, 16)) {
            tooltip(Component.translatable("velvevo.settings.theme.change"));
        }
        y = row(g, "gui_scale", x, y, cx, mx, my);
        // Index 0 is Auto and index n is scale n, so guiScale is used directly as the index; the
        // min keeps a stored scale above the current maximum in range, e.g. 5 with max 4 selects
        // 4.
        int max = ClientSettings.maxScale();
        List<Component> scales = new ArrayList<>();
        scales.add(Component.translatable("velvevo.settings.gui_scale.auto"));
        for (int s = 1; s <= max; s++) {
            scales.add(Component.translatable("velvevo.settings.gui_scale.n", s));
        }
        int selScale = Math.min(ClientSettings.guiScale, max);
        dropdown(g, cx, y - ROW + 2, cw, 16, scales.get(selScale),
                scales, selScale, mx, my, i -> ClientSettings.guiScale = i);
        y = toggleRow(g, "animated_backgrounds", x, y, cx, cw, ClientSettings.animatedBackgrounds, mx, my,
                () -> ClientSettings.animatedBackgrounds = !ClientSettings.animatedBackgrounds);
        y = toggleRow(g, "ui_animations", x, y, cx, cw, ClientSettings.uiAnimations, mx, my,
                () -> ClientSettings.uiAnimations = !ClientSettings.uiAnimations);
        y = toggleRow(g, "reduce_flashing", x, y, cx, cw, ClientSettings.reduceFlashing, mx, my,
                () -> ClientSettings.reduceFlashing = !ClientSettings.reduceFlashing);

        y += 6;
        y = section(g, "hud", Icon.PIN, x, y, w);
        y = toggleRow(g, "tracker", x, y, cx, cw, ClientSettings.trackerShown, mx, my,
                () -> ClientSettings.trackerShown = !ClientSettings.trackerShown);
        y = row(g, "tracker_pos", x, y, cx, mx, my);
        List<Component> posLabels = new ArrayList<>();
        for (String p : TRACKER_POS) {
            posLabels.add(Component.translatable("velvevo.settings.tracker_pos." + p));
        }
        // A stored position that is not in TRACKER_POS gives indexOf -1, which becomes 0, so
        // top_right is shown.
        int selPos = Math.max(0, Arrays.asList(TRACKER_POS).indexOf(ClientSettings.trackerPos));
        dropdown(g, cx, y - ROW + 2, cw, 16, posLabels.get(selPos),
                posLabels, selPos, mx, my, i -> ClientSettings.trackerPos = TRACKER_POS[i]);
        y = percentRow(g, "tracker_scale", x, y, cx, cw, TRACKER_SCALES, ClientSettings.trackerScale, mx, my,
                v -> ClientSettings.trackerScale = v);
        y = percentRow(g, "tracker_opacity", x, y, cx, cw, OPACITIES, ClientSettings.trackerOpacity, mx, my,
                v -> ClientSettings.trackerOpacity = v);
        y = toggleRow(g, "job_hud", x, y, cx, cw, ClientSettings.jobHud, mx, my,
                () -> ClientSettings.jobHud = !ClientSettings.jobHud);

        y += 6;
        y = section(g, "notifications", Icon.STAR, x, y, w);
        y = toggleRow(g, "quest_toasts", x, y, cx, cw, ClientSettings.questToasts, mx, my,
                () -> ClientSettings.questToasts = !ClientSettings.questToasts);
        y = toggleRow(g, "event_announcements", x, y, cx, cw, ClientSettings.eventAnnouncements, mx, my,
                () -> ClientSettings.eventAnnouncements = !ClientSettings.eventAnnouncements);
        y = toggleRow(g, "event_sounds", x, y, cx, cw, ClientSettings.eventSounds, mx, my,
                () -> ClientSettings.eventSounds = !ClientSettings.eventSounds);

        y += 6;
        y = section(g, "controls", Icon.GEAR, x, y, w);
        y = row(g, "keybinds", x, y, cx, mx, my);
        iconButton(g, cx, y - ROW + 2, cw, 16, Icon.ARROW_RIGHT,
                Component.translatable("velvevo.settings.keybinds.open"), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> minecraft.setScreen(new KeybindScreen(this)));

        // The extra 8 pixels leave a bottom margin below the last row when scrolled to the end.
        contentHeight = (y - start) + 8;
        clearClip();
        g.disableScissor();

        // The top fade appears once the content is scrolled down, and the bottom fade appears
        // while more content lies below.
        if (maxScroll > 0) {
            Ui.scrollbar(g, px + pw - 8, top, bottom - top, (int) scroll, maxScroll, bottom - top, contentHeight);
            if (scroll > 0) {
                g.fillGradient(px + 2, top, px + pw - 10, top + 8, 0x80000000, 0x00000000);
            }
            if (scroll < maxScroll) {
                g.fillGradient(px + 2, bottom - 8, px + pw - 10, bottom, 0x00000000, 0x80000000);
            }
        }

        int by = py + ph - 24;
        // After confirmation ClientSettings.reset runs, and the screen is reopened either way; the
        // snapshot is untouched, so the reset state is compared with the last saved one.
        iconButton(g, px + 12, by, 120, 16, Icon.BACK, Component.translatable("velvevo.settings.reset"), mx, my,
                Ui.Style.DANGER, 0xFFFFB3BA, () -> minecraft.setScreen(new ConfirmScreen(yes -> {
                    if (yes) {
                        ClientSettings.reset();
                    }
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.settings.reset"),
                        Component.translatable("velvevo.settings.reset_confirm"))));
        // Computed once per frame; it drives the glow, the Save style and the Cancel/Done label.
        boolean dirty = dirty();
        int sx = px + pw - 12 - 80;
        if (dirty) {
            Ui.glow(g, sx, by, 80, 16, Ui.GREEN,
                    0.4F + 0.4F * (float) Math.sin(System.currentTimeMillis() / 220.0));
        }
        iconButton(g, sx, by, 80, 16, Icon.CHECK, Component.translatable("velvevo.settings.save"), mx, my,
                dirty ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, dirty ? 0xFFB8FFD9 : Ui.TEXT_MUTED, () -> {
                    ClientSettings.save();
                    // Re-snapshotting after the save makes dirty() false until the next edit.
                    saved = ClientSettings.toJson();
                });
        // Both labels call onClose, which asks before discarding only when there are unsaved
        // changes.
        button(g, sx - 84, by, 80, 16, Component.translatable(dirty ? "gui.cancel" : "gui.done"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** A rect that is both on-screen AND inside the scrollable viewport. */
    private boolean hoverBox(int mx, int my, int x, int y, int w, int h) {
        // The last two checks repeat renderContent's viewport bounds (top at py + 26, bottom at py
        // + ph - 30), so parts of a control scrolled out of view do not count as hovered.
        return mx >= x && mx < x + w && my >= y && my < y + h && my >= py + 26 && my < py + ph - 30;
    }

    private int section(GuiGraphics g, String key, Icon icon, int x, int y, int w) {
        icon.draw(g, x, y + 1, 1, Ui.ACCENT);
        Ui.header(g, font, Component.translatable("velvevo.settings.section." + key), x + 11, y, Ui.ACCENT);
        Ui.fill(g, x, y + 12, w, 1, Ui.withAlpha(Ui.ACCENT, 0x40));
        return y + 17;
    }

    private int row(GuiGraphics g, String key, int x, int y, int cx, int mx, int my) {
        // Hover covers the label plus a control column of up to 170 pixels, leaves out the 2-pixel
        // gap under the row and is limited to the viewport.
        boolean hover = mx >= x && mx < cx + 170 && my >= y && my < y + ROW - 2
                && my >= py + 26 && my < py + ph - 30;
        if (hover) {
            // The highlight runs from 4 pixels left of the label to 4 pixels past the control
            // column, whose width is capped by the content width w (pw - 28).
            Ui.fill(g, x - 4, y, (cx - x) + 4 + Math.min(170, pw - 28 - (cx - x)) + 4, ROW - 2,
                    Ui.withAlpha(Ui.ROW_HOVER, 0x90));
        }
        Component label = Component.translatable("velvevo.settings." + key);
        // The label is shortened with an ellipsis so it ends 8 pixels before the control column.
        g.drawString(font, Ui.ellipsize(font, label.getString(), cx - x - 8), x, y + 6, Ui.TEXT, false);
        // The tip appears only while the pointer is over the label part, not over the control.
        if (hover && mx < cx - 4) {
            tooltip(Component.translatable("velvevo.settings." + key + ".tip"));
        }
        return y + ROW;
    }

    private int toggleRow(GuiGraphics g, String key, int x, int y, int cx, int cw, boolean on,
                          int mx, int my, Runnable flip) {
        int ny = row(g, key, x, y, cx, mx, my);
        Component state = Component.translatable(on ? "options.on" : "options.off");
        toggle(g, cx, y + 4, on, state, mx, my, flip::run);
        // Registers the label area as a second click target, so clicking the label flips the
        // setting just like the switch.
        hit(x, y, cx - x - 4, ROW - 2, flip::run);
        return ny;
    }

    private int percentRow(GuiGraphics g, String key, int x, int y, int cx, int cw, int[] values,
                           int current, int mx, int my, IntConsumer set) {
        int ny = row(g, key, x, y, cx, mx, my);
        List<Component> labels = new ArrayList<>();
        int sel = 0;
        for (int i = 0; i < values.length; i++) {
            labels.add(Component.literal(values[i] + "%"));
            if (values[i] == current) {
                sel = i;
            }
        }
        // y + 2 is the same spot that other rows reach with y - ROW + 2 from the returned y.
        dropdown(g, cx, y + 2, cw, 16, Component.literal(current + "%"), labels, sel, mx, my,
                i -> set.accept(values[i]));
        return ny;
    }

    /**
     * Colours are read from Ui after temporarily applying theme t, because Ui reflects whichever
     * theme was applied last; restoring the current theme before drawing keeps the rest of the
     * screen in its own colours.
     */
    private void themeSwatch(GuiGraphics g, Theme t, int x, int y) {
        Ui.fill(g, x, y, 12, 14, Ui.OUTLINE);
        g.fillGradient(x + 1, y + 1, x + 11, y + 13, 0xFF000000 | t.skyTop, 0xFF000000 | t.skyBottom);
        Theme cur = Theme.current();
        Theme.apply(t);
        int accent = Ui.ACCENT;
        int gold = Ui.GOLD;
        Theme.apply(cur);
        Ui.fill(g, x + 3, y + 4, 6, 2, accent);
        Ui.fill(g, x + 3, y + 8, 4, 2, gold);
    }

    @Override
    public void onClose() {
        if (!dirty()) {
            super.onClose();
            return;
        }
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                // Live edits may have changed the theme, so it is reapplied after the snapshot is
                // restored.
                ClientSettings.fromJson(saved);
                ClientSettings.applyTheme();
                minecraft.setScreen(parent);
            } else {
                // Declining keeps the unsaved edits and returns to this screen.
                minecraft.setScreen(this);
            }
        }, Component.translatable("velvevo.settings.discard_title"),
                Component.translatable("velvevo.settings.discard_confirm")));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a dropdown is open, it gets the wheel through the superclass instead of the page.
        if (dropdownOpen()) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // Each wheel step moves 18 pixels; the result may go out of range here and is clamped on
        // the next render.
        scroll -= sy * 18;
        return true;
    }
}
