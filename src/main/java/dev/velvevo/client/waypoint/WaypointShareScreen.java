/*
 * Lets the player pick another online player and sends the server a request to share one waypoint
 * with them. Each render rebuilds the name list from the connection's online players, leaves out
 * the player's own name and sorts case-insensitively. It then draws the names as a scrollable list
 * of click targets. A click sends a WaypointAction with WaypointEngine.SHARE and the chosen name,
 * then returns to the parent screen.
 */
package dev.velvevo.client.waypoint;

import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.waypoint.Waypoint;
import dev.velvevo.waypoint.WaypointEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pick an online player to share a waypoint with. */
public class WaypointShareScreen extends PanelScreen {

    /**
     * The waypoint being offered. It is set once in the constructor and sent by id when a name is
     * clicked.
     */
    private final Waypoint wp;
    private int scroll;

    public WaypointShareScreen(Screen parent, Waypoint wp) {
        super(Component.translatable("velvevo.waypoint.share.title"), parent, 340, 280);
        this.wp = wp;
    }

    /**
     * Returns an empty list when there is no connection. Without a local player, me is an empty
     * string that no profile name matches. Sorting by lowercase puts "Alice" before "bob".
     */
    private List<String> players() {
        List<String> out = new ArrayList<>();
        ClientPacketListener conn = minecraft.getConnection();
        if (conn == null) return out;
        String me = minecraft.player == null ? "" : minecraft.player.getGameProfile().getName();
        for (PlayerInfo info : conn.getOnlinePlayers()) {
            String n = info.getProfile().getName();
            if (!n.equals(me)) out.add(n);
        }
        out.sort(Comparator.comparing(String::toLowerCase));
        return out;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int y = py + 28;
        // The prompt wraps to width w at 10 pixels per line, so the waypoint preview and the list
        // top move down by the number of lines.
        for (FormattedCharSequence line : font.split(Component.translatable("velvevo.waypoint.share.pick"), w)) {
            g.drawString(font, line, x, y, Ui.TEXT_DIM, false);
            y += 10;
        }
        // The waypoint being shared.
        Ui.item(g, ClientWaypoints.icon(wp), x + 8, y + 10, 14f);
        // The label is drawn in the waypoint's colour, made opaque.
        g.drawString(font, ClientWaypoints.label(wp), x + 22, y + 6, 0xFF000000 | wp.color(), false);
        y += 24;

        int top = y, bottom = py + ph - 40;
        Ui.inset(g, x, top, w, bottom - top, Ui.DEEP);

        List<String> names = players();
        // Each name takes an 18-pixel step, a 16-pixel row plus a 2-pixel gap, and 4 pixels of
        // padding are added.
        int total = names.size() * 18 + 4;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
        g.enableScissor(x + 1, top + 1, x + w - 1, bottom - 1);
        clipHits(top, bottom);
        if (names.isEmpty())
            g.drawCenteredString(font, Component.translatable("velvevo.waypoint.share.nobody"),
                    px + pw / 2, top + 20, Ui.TEXT_MUTED);
        int ry = top + 2 - scroll;
        for (String n : names) {
            boolean hover = mx >= x && mx < x + w - 8 && my >= ry && my < ry + 16 && my >= top && my < bottom;
            Ui.fill(g, x + 2, ry, w - 12, 16, hover ? Ui.ROW_HOVER : Ui.ROW);
            g.drawString(font, n, x + 10, ry + 5, hover ? Ui.ACCENT : Ui.TEXT, false);
            // The click target is registered again on every frame for each row. The lambda
            // captures that row's name n.
            hit(x + 2, ry, w - 12, 16, () -> {
                // Sends the waypoint id and target name with the other fields zero or empty, then
                // goes back to the parent without waiting for a reply.
                PacketDistributor.sendToServer(new Payloads.WaypointAction(
                        WaypointEngine.SHARE, wp.id(), n, 0, 0, 0, "", 0));
                minecraft.setScreen(parent);
            });
            ry += 18;
        }
        g.disableScissor();
        clearClip();
        if (total > bottom - top)
            Ui.scrollbar(g, x + w - 6, top + 2, bottom - top - 4, scroll, total - (bottom - top),
                    bottom - top, total);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One wheel unit moves 18 pixels, matching the row step. The upper bound is clamped on the
        // next render.
        scroll = Math.max(0, scroll - (int) (sy * 18));
        return true;
    }
}
