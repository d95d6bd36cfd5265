/*
 * Shows every theme as a live preview tile in a grid and applies the clicked one, either to this
 * client or, in server mode, by sending a SetTheme payload. Each preview draws with its own theme
 * applied and then restores the previous theme. In client mode an empty ClientSettings.theme means
 * following the server theme, which the extra button restores.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientSettings;
import dev.velvevo.network.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Theme picker, either for the client's own theme or for the server theme. */
public class ThemeScreen extends PanelScreen {
    private final boolean server;

    public ThemeScreen(Screen parent, boolean server) {
        super(Component.translatable(server ? "velvevo.theme.title_server" : "velvevo.theme.title"), parent, 600, 380);
        this.server = server;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // In server mode the tile marked active is the server theme; otherwise it is the theme
        // currently in effect on the client.
        Theme active = server ? Theme.byId(ClientSettings.serverTheme) : Theme.current();
        Theme serverTheme = Theme.byId(ClientSettings.serverTheme);
        boolean following = ClientSettings.theme.isEmpty();

        Theme[] themes = Theme.values();
        // Four columns up to 12 themes, five for 13 to 20, and six above 20.
        int cols = themes.length > 20 ? 6 : themes.length > 12 ? 5 : 4;
        int gap = 6;
        int x0 = px + 12, y0 = py + 28;
        // With the 600-wide panel and 4 columns, each tile is (600 - 24 - 18) / 4 = 139 px wide.
        int tw = (pw - 24 - (cols - 1) * gap) / cols;
        int rows = (themes.length + cols - 1) / cols;
        // Tile height splits the space left above the bottom bar and is capped at 120; for 8
        // themes in 2 rows, (380 - 62 - 6) / 2 = 156 gives 120.
        int th = Math.min(120, (py + ph - 34 - y0 - (rows - 1) * gap) / rows);

        Theme hovered = null;
        for (int i = 0; i < themes.length; i++) {
            Theme t = themes[i];
            int tx = x0 + (i % cols) * (tw + gap);
            int ty = y0 + (i / cols) * (th + gap);
            boolean hover = mx >= tx && mx < tx + tw && my >= ty && my < ty + th;
            if (hover) hovered = t;
            // The server-default badge is shown only in client mode, where it differs from the
            // active marker.
            preview(g, t, tx, ty, tw, th, t == active, hover, !server && t == serverTheme);
            hit(tx, ty, tw, th, () -> {
                // In server mode nothing changes locally here; the active tile follows
                // ClientSettings.serverTheme.
                if (server) PacketDistributor.sendToServer(new Payloads.SetTheme(t.id()));
                else {
                    ClientSettings.theme = t.id();
                    ClientSettings.applyTheme();
                }
            });
        }

        int by = py + ph - 24;
        Component info = hovered != null ? hovered.description()
                : Component.translatable(server ? "velvevo.theme.hint_server" : "velvevo.theme.hint");
        // The hint text gets the space left of the buttons, shrunk further by the use-server
        // button in client mode.
        int infoW = pw - 120;
        if (!server) {
            // Clearing the client theme follows the server theme again.
            Component use = Component.translatable("velvevo.theme.use_server", serverTheme.displayName());
            int uw = font.width(use) + 26;
            iconButton(g, px + pw - 12 - 84 - uw, by, uw, 16, Icon.BACK, use, mx, my,
                    following ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, Ui.ACCENT, () -> {
                        ClientSettings.theme = "";
                        ClientSettings.applyTheme();
                    });
            infoW -= uw + 4;
        }
        g.drawString(font, Ui.ellipsize(font, info.getString(), infoW), px + 12, by + 4,
                hovered != null ? Ui.TEXT : Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** A theme preview: mini panel with widgets in that theme's colours. */
    private void preview(GuiGraphics g, Theme t, int x, int y, int w, int h, boolean active, boolean hover, boolean serverDefault) {
        // Remembers the current theme so the finally block can restore it even if drawing throws,
        // and later widgets keep the screen's own theme.
        Theme current = Theme.current();
        Theme.apply(t);
        try {
            g.enableScissor(x, y, x + w, y + h);
            Starfield.render(g, x, y, x + w, y + h, 0, 0, 1.0f);
            int cx = x + 8, cy = y + 18, cw = w - 16, ch = h - 26;
            Ui.frame(g, cx, cy, cw, ch);
            Ui.header(g, font, Component.literal(Ui.ellipsize(font, t.displayName().getString(), cw - 16)), cx + 5, cy + 5, Ui.ACCENT);
            Ui.inset(g, cx + 5, cy + 17, cw - 10, 22);
            // A two-row list: selected and plain, in the theme's own colours.
            Ui.fill(g, cx + 6, cy + 18, cw - 12, 10, Ui.ROW_SELECTED);
            Ui.fill(g, cx + 6, cy + 18, 2, 10, Ui.ACCENT);
            Ui.fill(g, cx + 6, cy + 29, cw - 12, 9, Ui.ROW);
            // Buttons.
            int bw = (cw - 14) / 2;
            // The sample buttons are drawn only when the inner frame is over 60 px tall, meaning a
            // tile taller than 86 px.
            if (ch > 60) {
                Ui.button(g, font, cx + 5, cy + ch - 18, bw, 13, Component.literal("OK"), -1, -1, Ui.Style.SUCCESS);
                Ui.button(g, font, cx + 9 + bw, cy + ch - 18, bw, 13, Component.literal("…"), -1, -1, Ui.Style.PRIMARY);
            }
            // Dots: the main variety of the palette.
            int dx = cx + cw - 5;
            // Five 4 px dots are laid out right to left, 6 px apart, from the frame's right edge.
            for (int c : new int[]{Ui.RED, Ui.GOLD, Ui.GREEN, Ui.PURPLE, Ui.ACCENT}) {
                dx -= 6;
                Ui.fill(g, dx, cy + 21, 4, 4, c);
            }
            g.disableScissor();
            // Priority is active over hover over the plain frame colour, so the active tile stays
            // gold when hovered.
            int border = active ? Ui.GOLD : hover ? Ui.ACCENT : Ui.FRAME_HI;
            Ui.fill(g, x, y, w, 1, border);
            Ui.fill(g, x, y + h - 1, w, 1, border);
            Ui.fill(g, x, y, 1, h, border);
            Ui.fill(g, x + w - 1, y, 1, h, border);
            if (active) {
                Component a = Component.translatable("velvevo.theme.active");
                Ui.fill(g, x + 3, y + 3, font.width(a) + 6, 11, 0xC0000000);
                g.drawString(font, a, x + 6, y + 5, Ui.GOLD, false);
            }
            if (serverDefault) {
                Component s = Component.translatable("velvevo.theme.server_default");
                int sx = x + w - font.width(s) - 9;
                Ui.fill(g, sx - 3, y + 3, font.width(s) + 6, 11, 0xC0000000);
                g.drawString(font, s, sx, y + 5, Ui.ACCENT, false);
            }
        } finally {
            Theme.apply(current);
        }
    }
}
