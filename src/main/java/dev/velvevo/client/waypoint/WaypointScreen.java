/*
 * Draws a panel that lists the client's waypoints. Each row has controls, and the header has
 * buttons to create new waypoints. Every frame, renderContent reads ClientWaypoints again and
 * clamps the scroll offset against the list height. It then draws the rows inside a scissor region
 * and registers clickable controls through iconButton and button. mouseScrolled only lowers the
 * offset, and the next render applies the upper clamp. Row buttons open WaypointEditScreen,
 * WaypointShareScreen or a ConfirmDialog with this screen as the parent. The hide toggle flips the
 * waypoint's id in ClientWaypoints.hidden.
 */
package dev.velvevo.client.waypoint;

import dev.velvevo.client.VelvevoClient;
import dev.velvevo.client.screen.ConfirmDialog;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.waypoint.Waypoint;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The waypoint panel: a scrollable list of the waypoints known to
 * {@link ClientWaypoints}, each with its icon, coordinates and hide + edit +
 * share + delete controls, plus the manual-slot count and buttons to add a
 * waypoint at your position or where you aim.
 */
public class WaypointScreen extends PanelScreen {

    /**
     * Pixel offset of the list contents. renderContent clamps it every frame to the range from 0
     * to total minus the visible height.
     */
    private int scroll;

    /**
     * Returns the display name of the WAYPOINT_ADD binding, so the empty-list hint names the key
     * the player actually has bound.
     */
    private static final class VelvevoKeys {
        static Component addName() {
            return VelvevoClient.WAYPOINT_ADD.getTranslatedKeyMessage();
        }
    }

    public WaypointScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.waypoint.title"), parent, 480, 340);
    }

    /**
     * Vertical step per row in pixels. Rows are filled ROW_H - 2 tall, which leaves a 2-pixel gap
     * between them.
     */
    private static final int ROW_H = 30;

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        List<Waypoint> list = ClientWaypoints.list();

        // Returning early here also skips the header, the list and the close button, so none of
        // their click targets exist while waypoints are disabled.
        if (!ClientWaypoints.enabled()) {
            g.drawCenteredString(font, Component.translatable("velvevo.waypoint.disabled"), px + pw / 2, py + ph / 2, Ui.TEXT_MUTED);
            return;
        }

        // Header: slot chip (how many custom manual waypoints) + add buttons.
        String slots = ClientWaypoints.used() + " / " + ClientWaypoints.slots();
        // Both add lambdas capture full, so while the slots are full the buttons look neutral and
        // clicking them does nothing.
        boolean full = ClientWaypoints.full();
        Ui.chip(g, font, x, py + 28, Component.translatable("velvevo.waypoint.slots", slots),
                full ? Ui.GOLD : Ui.GREEN);
        // The tooltip area is a fixed box 120 wide and 14 tall, not the chip's measured width.
        if (mx >= x && mx < x + 120 && my >= py + 28 && my < py + 42)
            tooltip(Component.translatable("velvevo.waypoint.slots_tip"));

        int bw = 112;
        // The header buttons are placed right to left: "add here" is flush right, and "add aim"
        // sits bw + 4 = 116 pixels further left.
        int bx = px + pw - 12 - bw;
        // Opens the editor at the player's block position, and does nothing if there is no player.
        iconButton(g, bx, py + 26, bw, 16, Icon.PLUS, Component.translatable("velvevo.waypoint.add_here"),
                mx, my, full ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS, full ? Ui.TEXT_MUTED : 0xFFB8FFD9,
                () -> { if (!full && minecraft.player != null) minecraft.setScreen(new WaypointEditScreen(this, null, minecraft.player.blockPosition())); });
        bx -= bw + 4;
        // Opens the editor at ClientWaypoints.target() instead of the player's position.
        iconButton(g, bx, py + 26, bw, 16, Icon.PIN, Component.translatable("velvevo.waypoint.add_aim"),
                mx, my, full ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY, full ? Ui.TEXT_MUTED : Ui.ACCENT,
                () -> { if (!full) minecraft.setScreen(new WaypointEditScreen(this, null, ClientWaypoints.target())); });
        if (mx >= bx && mx < bx + bw && my >= py + 26 && my < py + 42)
            tooltip(Component.translatable("velvevo.waypoint.add_aim_tip"));

        // List
        int top = py + 50, bottom = py + ph - 40;
        Ui.inset(g, x, top, w, bottom - top, Ui.DEEP);

        // Rows plus 4 pixels of padding, 2 above and 2 below. For example, with 10 rows total is
        // 304, so a 250-pixel-tall list can scroll at most 54.
        int total = list.size() * ROW_H + 4;
        // The clamp runs on every render, so it corrects an overshoot from the wheel or a list
        // that shrank after a deletion.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
        g.enableScissor(x + 1, top + 1, x + w - 1, bottom - 1);
        clipHits(top, bottom);
        if (list.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("velvevo.waypoint.empty"), px + pw / 2, top + 24, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.waypoint.empty2", VelvevoKeys.addName()), px + pw / 2, top + 38, Ui.TEXT_MUTED);
        }
        // Current dimension id, or an empty string with no level. Each row compares it to the
        // waypoint's dim to choose between showing a distance and showing a dimension name.
        var here = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        // The first row starts 2 pixels below top and moves up by the scroll offset. The scissor
        // cuts off rows outside the box.
        int y = top + 2 - scroll;
        for (Waypoint wp : java.util.List.copyOf(list)) {
            row(g, wp, x + 3, y, w - 12, mx, my, here, top, bottom);
            y += ROW_H;
        }
        g.disableScissor();
        clearClip();
        // The scrollbar is drawn only when the content is taller than the visible area.
        if (total > bottom - top)
            Ui.scrollbar(g, x + w - 6, top + 2, bottom - top - 4, scroll, total - (bottom - top),
                    bottom - top, total);

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        g.drawString(font, Component.translatable("velvevo.waypoint.hint"), x, by + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.waypoint.close"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void row(GuiGraphics g, Waypoint wp, int x, int y, int w, int mx, int my, String here, int top, int bottom) {
        // Hover also requires the cursor to be inside the list box, so a row scrolled out of view
        // under the header is not highlighted.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + ROW_H - 2 && my >= top && my < bottom;
        Ui.fill(g, x, y, w, ROW_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
        // A 3-pixel stripe in the waypoint's colour. OR-ing with 0xFF000000 forces it opaque.
        Ui.fill(g, x, y, 3, ROW_H - 2, 0xFF000000 | wp.color());

        boolean hidden = ClientWaypoints.hidden.contains(wp.id());
        int alpha = hidden ? 0x70000000 : 0xFF000000;

        // icon + labels
        var icon = ClientWaypoints.icon(wp);
        int ix = x + 20, iy = y + ROW_H / 2 - 1;
        Ui.item(g, icon, ix, iy, 16f);

        // The label is truncated to w - 230 pixels to leave room for the right-hand controls.
        g.drawString(font, Ui.ellipsize(font, ClientWaypoints.label(wp).getString(), w - 230),
                x + 38, y + 5, hidden ? Ui.TEXT_MUTED : Ui.TEXT, false);

        // A distance is shown only for a waypoint in the current dimension when a player exists.
        // It is measured to the block's centre by adding .5 to each coordinate. Otherwise the
        // dimension name is shown.
        boolean inDim = wp.dim().equals(here);
        String where = inDim && minecraft.player != null
                ? dist(Math.sqrt(minecraft.player.distanceToSqr(wp.x() + .5, wp.y() + .5, wp.z() + .5)))
                : dimName(wp.dim());
        g.drawString(font, wp.x() + ", " + wp.y() + ", " + wp.z() + "  -  " + where,
                x + 38, y + 16, Ui.TEXT_MUTED, false);

        // controls, laid out right to left
        int rx = x + w - 6;
        // Each control is 22 wide and moves 26 left for the next one. Job waypoints get no delete
        // or share button and system ones get no edit button. The hide toggle is always drawn in
        // the leftmost slot that remains.
        int bx = rx - 22;
        if (!wp.isJob()) {
            // The dialog's callback removes the waypoint only on yes, but returns to this screen
            // in either case.
            iconButton(g, bx, y + 5, 22, 16, Icon.TRASH, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                    () -> minecraft.setScreen(new ConfirmDialog(yes -> { if (yes) ClientWaypoints.remove(wp); minecraft.setScreen(this); },
                            Component.translatable("velvevo.waypoint.confirm_delete"), ClientWaypoints.label(wp))));
            if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
                tooltip(Component.translatable("velvevo.waypoint.delete"));
            bx -= 26;
        }
        if (!wp.isJob()) {
            iconButton(g, bx, y + 5, 22, 16, Icon.LINK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.PURPLE,
                    () -> minecraft.setScreen(new WaypointShareScreen(this, wp)));
            if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
                tooltip(Component.translatable("velvevo.waypoint.share"));
            bx -= 26;
        }
        if (!wp.isSystem()) {
            // The editor receives the existing waypoint and its stored coordinates as a BlockPos.
            iconButton(g, bx, y + 5, 22, 16, Icon.PENCIL, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                    () -> minecraft.setScreen(new WaypointEditScreen(this, wp, new BlockPos(wp.x(), wp.y(), wp.z()))));
            if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
                tooltip(Component.translatable("velvevo.waypoint.edit"));
            bx -= 26;
        }
        // If remove finds no id to take out, the waypoint was visible, so the id is added. One
        // click therefore flips the hidden state either way.
        iconButton(g, bx, y + 5, 22, 16, hidden ? Icon.DISABLED : Icon.CHECK, Component.empty(),
                mx, my, hidden ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS, hidden ? Ui.TEXT_MUTED : 0xFFB8FFD9,
                () -> { if (!ClientWaypoints.hidden.remove(wp.id())) ClientWaypoints.hidden.add(wp.id()); });
        if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
            tooltip(Component.translatable(hidden ? "velvevo.waypoint.show" : "velvevo.waypoint.hide"));
    }

    /**
     * For example, 1234.5 becomes "1.2 km", while 999.6 becomes "1000 m" because rounding happens
     * after the 1000 check. Locale.ROOT keeps '.' as the decimal separator.
     */
    private static String dist(double d) {
        return d >= 1000 ? String.format(Locale.ROOT, "%.1f km", d / 1000) : Math.round(d) + " m";
    }

    /**
     * For example, "minecraft:the_nether" becomes "the nether". An id with no ':' is used whole.
     */
    private static String dimName(String dim) {
        // The path part of the dimension id, with underscores as spaces.
        String path = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        return path.replace('_', ' ');
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a dropdown is open, the superclass handles the wheel so the list stays put.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // One wheel unit moves 24 pixels. Only the lower bound is enforced here, and renderContent
        // caps the upper one.
        scroll = Math.max(0, scroll - (int) (sy * 24));
        return true;
    }
}
