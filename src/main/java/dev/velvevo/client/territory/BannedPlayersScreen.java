/*
 * Shows a scrollable list of banned players, the private-mode toggle and a ban form. The screen
 * owns no data: it reads the list through a supplier on every frame and makes every change through
 * callbacks from its creator. canEdit gates the text field, toggle, duration dropdown, ban button
 * and per-row trash buttons; without it, a locked notice appears instead. Unbanning goes through a
 * ConfirmDialog, which always returns to this screen.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.ConfirmDialog;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Banned players as a dedicated screen, with the private-mode toggle and a ban form. */
public class BannedPlayersScreen extends PanelScreen {
    private static final int ROW_H = 22;

    private final Supplier<List<TerritoryData.Banned>> banned;
    private final boolean canEdit;
    private final BooleanSupplier privateMode;
    private final Runnable togglePrivate;
    private final BiConsumer<String, Integer> onBan;
    private final Consumer<String> onUnban;

    /**
     * Mirrors the text field through its responder, so re-running init() after a resize rebuilds
     * the field with the typed text.
     */
    private String name = "";
    private int duration;
    /**
     * Stays null when canEdit is false; ban() dereferences it but is only wired to a button drawn
     * when canEdit is true.
     */
    private Fields.Text field;
    private int scroll;

    public BannedPlayersScreen(Screen parent, Supplier<List<TerritoryData.Banned>> banned, boolean canEdit,
                               BooleanSupplier privateMode, Runnable togglePrivate,
                               BiConsumer<String, Integer> onBan, Consumer<String> onUnban) {
        super(Component.translatable("velvevo.territory.ban.title"), parent, 420, 320);
        this.banned = banned;
        this.canEdit = canEdit;
        this.privateMode = privateMode;
        this.togglePrivate = togglePrivate;
        this.onBan = onBan;
        this.onUnban = onUnban;
    }

    @Override
    protected void init() {
        super.init();
        if (canEdit) {
            // Width leaves room for the 100 px dropdown and the 100 px ban button plus gaps; input
            // is limited to 16 characters.
            field = new Fields.Text(font, px + 12, py + 50, pw - 24 - 100 - 100 - 8, 18, name, 16)
                    .hint(Component.translatable("velvevo.territory.ban.hint"));
            field.setResponder(s -> name = s);
            addRenderableWidget(field);
            setFocused(field);
        }
    }

    private void ban() {
        // Blank or whitespace-only input is ignored, and the name is trimmed before it is passed
        // to onBan with the chosen DURATIONS value.
        if (name.isBlank()) return;
        onBan.accept(name.trim(), TerritoryOptionsScreen.DURATIONS[duration]);
        name = "";
        field.setValue("");
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = px + 12, cw = pw - 24;

        if (canEdit) {
            toggle(g, cx, py + 31, privateMode.getAsBoolean(),
                    Component.translatable("velvevo.territory.ban.private"), mx, my, togglePrivate);
            // Tooltip hit box approximates the toggle: 30 px of switch plus the label width, over
            // the 16 px band from py+29.
            if (mx >= cx && mx < cx + 30 + font.width(Component.translatable("velvevo.territory.ban.private"))
                    && my >= py + 29 && my < py + 45)
                tooltip(Component.translatable("velvevo.territory.ban.private.tip"));

            List<Component> durations = TerritoryOptionsScreen.durationLabels();
            dropdown(g, cx + cw - 100 - 100 - 4, py + 50, 100, 18,
                    durations.get(duration), durations, duration, mx, my, i -> duration = i);
            iconButton(g, cx + cw - 100, py + 50, 100, 18, Icon.CROSS,
                    Component.translatable("velvevo.territory.ban.add"), mx, my,
                    Ui.Style.DANGER, 0xFFFFB3BA, this::ban);
        } else {
            g.drawString(font, Component.translatable("velvevo.territory.rule.locked"), cx, py + 34, Ui.GOLD, false);
        }

        int top = py + 76, bottom = py + ph - 40;
        Ui.inset(g, cx, top, cw, bottom - top, Ui.DEEP);
        List<TerritoryData.Banned> list = banned.get();
        // List height is 22 px per row plus 4 px padding. For example, 10 bans give 224 px against
        // a 204 px viewport (320 − 40 − 76), so scroll is capped at 20.
        int content = list.size() * ROW_H + 4;
        // The upper bound is applied here each frame because mouseScrolled only clamps at zero.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, content - (bottom - top))));

        g.enableScissor(cx + 1, top + 1, cx + cw - 1, bottom - 1);
        // Paired with clearClip() after the loop, bracketing the same list area as the scissor.
        clipHits(top, bottom);
        if (list.isEmpty())
            g.drawCenteredString(font, Component.translatable("velvevo.territory.ban.empty"),
                    px + pw / 2, top + 24, Ui.TEXT_MUTED);
        int ry = top + 2 - scroll;
        for (TerritoryData.Banned b : list) {
            // Hover also requires the cursor inside the viewport, so rows scrolled out of view
            // never highlight.
            boolean hover = mx >= cx && mx < cx + cw && my >= ry && my < ry + ROW_H - 2
                    && my >= top && my < bottom;
            Ui.fill(g, cx + 3, ry, cw - 12, ROW_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.fill(g, cx + 3, ry, 3, ROW_H - 2, Ui.RED);
            g.drawString(font, Ui.ellipsize(font, b.name(), cw - 150), cx + 14, ry + 7, Ui.TEXT, false);

            // A remaining time of zero or less means a permanent ban, drawn dim; otherwise the
            // formatted time is drawn in gold.
            Component expiry = b.left() <= 0
                    ? Component.translatable("velvevo.territory.access.forever")
                    : Component.literal(TerritoryData.duration(b.left()));
            // The expiry is right-aligned and shifted 28 px left when a trash button occupies the
            // row end.
            g.drawString(font, expiry, cx + cw - 12 - (canEdit ? 28 : 0) - font.width(expiry) - 6, ry + 7,
                    b.left() <= 0 ? Ui.TEXT_DIM : Ui.GOLD, false);
            if (canEdit)
                iconButton(g, cx + cw - 12 - 22, ry + 2, 22, 16, Icon.TRASH, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> minecraft.setScreen(new ConfirmDialog(yes -> {
                            if (yes) onUnban.accept(b.name());
                            minecraft.setScreen(this);
                        }, Component.translatable("velvevo.territory.ban.unban"), Component.literal(b.name()))));
            ry += ROW_H;
        }
        g.disableScissor();
        clearClip();
        // A scrollbar is drawn only when the rows are taller than the viewport.
        if (content > bottom - top)
            Ui.scrollbar(g, cx + cw - 6, top + 2, bottom - top - 4, scroll, content - (bottom - top), bottom - top, content);

        int by = py + ph - 24;
        Ui.fill(g, cx, by - 6, cw, 1, Ui.FRAME_LO);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.ban.help").getString(), cw - 100),
                cx, by + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.waypoint.close"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // While a dropdown is open, the wheel goes to the superclass handling instead of scrolling
        // the list.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, h, v);
        // Each wheel step moves one row height; a positive v (scrolling up) reduces the offset.
        scroll = Math.max(0, scroll - (int) (v * ROW_H));
        return true;
    }
}
