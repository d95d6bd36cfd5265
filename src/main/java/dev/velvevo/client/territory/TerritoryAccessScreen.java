/*
 * Shows two scrollable columns: the left lists alliances this territory grants (p.allies) and the
 * right lists alliances it belongs to elsewhere (p.access). Each row has a name, a duration label,
 * an allowed-count summary and a hover tooltip listing every action. Left rows compute their mask
 * with allowedBits from the territory's levels and the ally's own mask, while right rows use
 * a.allowed() as given. A right row's leave button opens a confirmation that, on yes, sends a
 * LEAVE edit to the server and then returns to the parent screen. Per-column scroll offsets are
 * changed by mouseScrolled and clamped by list on the next frame.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The access overview: the alliances this territory grants, next to the alliances it belongs to
 * elsewhere, each with a permission summary (hover for the full list).
 */
public class TerritoryAccessScreen extends PanelScreen {

    /**
     * Row pitch in pixels; rows are filled ROW - 2 tall, leaving a 2 px gap between them.
     */
    private static final int ROW = 30;
    private final TerritoryData.ProfileView p;
    /**
     * Index of the first visible row in each column. mouseScrolled only floors these at 0; list
     * clamps the upper end when drawing.
     */
    private int scrollL, scrollR;

    public TerritoryAccessScreen(Screen parent, TerritoryData.ProfileView p) {
        super(Component.translatable("velvevo.territory.access_overview"), parent, 520, 320);
        this.p = p;
    }

    /** Bitmask of the actions an alliance may perform here (everyone-level actions, else the custom bitmask, else the default). */
    private int allowedBits(TerritoryData.Ally a) {
        int b = 0;
        for (Claims.Action act : Claims.Action.values()) {
            // A level missing from the array counts as ALLIES.
            int lvl = act.ordinal() < p.perms().length ? p.perms()[act.ordinal()] : Claims.ALLIES;
            // Everyone-level actions are always allowed. Otherwise a custom mask (perms >= 0)
            // decides by its bit, and without one the level must equal ALLIES; for example, an
            // EVERYONE action is allowed even if the custom mask lacks its bit.
            boolean ok = lvl == Claims.EVERYONE || (a.perms() >= 0 ? (a.perms() & act.bit()) != 0 : lvl == Claims.ALLIES);
            if (ok) b |= act.bit();
        }
        return b;
    }

    /** Multi-line tooltip listing every action as allowed (green) or not (red). */
    private List<Component> allowedTooltip(String title, int bits) {
        List<Component> lines = new ArrayList<>();
        // The gold title line is followed by one ✔/✘ line per action.
        lines.add(Component.literal(title).withStyle(s -> s.withColor(Ui.GOLD)));
        for (Claims.Action a : Claims.Action.values()) {
            boolean ok = (bits & a.bit()) != 0;
            lines.add(Component.literal(ok ? "✔ " : "✘ ").withStyle(s -> s.withColor(ok ? Ui.GREEN : Ui.RED))
                    .append(Component.translatable("velvevo.territory.perm." + a.key())));
        }
        return lines;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;
        int colW = (w - 12) / 2;
        int top = py + 28;
        int bottom = py + ph - 30;

        // Left: who this territory has allied — those alliances reach in.
        String terr = p.territoryName().isBlank() ? p.ownerName() : p.territoryName();
        // The header uses the territory name, falling back to the owner's name when the territory
        // name is blank.
        Ui.header(g, font, Component.translatable("velvevo.territory.access.allies_of", terr), x, top, Ui.ACCENT);
        // list returns the clamped offset, which is stored back so later scrolling starts from a
        // valid value.
        scrollL = list(g, x, top + 14, colW, bottom, p.allies().size(), scrollL, (i, rx, ry, rw) -> {
            TerritoryData.Ally a = p.allies().get(i);
            int bits = allowedBits(a);
            Ui.fill(g, rx, ry, rw, ROW - 2, Ui.ROW);
            g.drawString(font, Ui.ellipsize(font, a.name(), rw - 80), rx + 6, ry + 4, Ui.TEXT, false);
            Component exp = TerritoryOptionsScreen.durationLabel(a.expires());
            // Durations with expires > 0 are drawn in gold, others muted.
            g.drawString(font, exp, rx + rw - 6 - font.width(exp), ry + 4,
                    a.expires() > 0 ? Ui.GOLD : Ui.TEXT_MUTED, false);
            // The custom marker appears only for allies with their own mask.
            summary(g, rx + 6, ry + 16, bits, a.perms() >= 0);
            if (mx >= rx && mx < rx + rw && my >= ry && my < ry + ROW - 2)
                tooltip(allowedTooltip(a.name(), bits));
        });
        // The empty-state text is drawn inside the list area under the header.
        if (p.allies().isEmpty())
            g.drawString(font, Component.translatable("velvevo.territory.no_allies"), x + 4, top + 20, Ui.TEXT_MUTED, false);

        // Right: alliances this territory rides on — leaving one ends the access it grants.
        int rx0 = x + colW + 12;
        Ui.header(g, font, Component.translatable("velvevo.territory.access.mine"), rx0, top, Ui.GREEN);
        List<TerritoryData.Access> access = p.access();
        scrollR = list(g, rx0, top + 14, colW, bottom, access.size(), scrollR, (i, rx, ry, rw) -> {
            TerritoryData.Access a = access.get(i);
            Ui.fill(g, rx, ry, rw, ROW - 2, Ui.ROW);
            // The name is ellipsized with 110 px reserved on the right for the duration label and
            // the leave button.
            g.drawString(font, Ui.ellipsize(font, a.name(), rw - 110), rx + 6, ry + 4, Ui.TEXT, false);
            Component exp = TerritoryOptionsScreen.durationLabel(a.expires());
            g.drawString(font, exp, rx + rw - 64 - font.width(exp), ry + 4,
                    a.expires() > 0 ? Ui.GOLD : Ui.TEXT_MUTED, false);
            summary(g, rx + 6, ry + 16, a.allowed(), false);
            String chunks = Component.translatable("velvevo.territory.access.chunks", a.chunks()).getString();
            g.drawString(font, chunks, rx + rw - 64 - font.width(chunks), ry + 16, Ui.TEXT_MUTED, false);
            iconButton(g, rx + rw - 58, ry + 6, 54, 16, Icon.BACK,
                    Component.translatable("velvevo.territory.access.leave"), mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> minecraft.setScreen(new ConfirmScreen(yes -> {
                        // Only the access entry's id is specific to the request; the other
                        // arguments are fixed.
                        if (yes) PacketDistributor.sendToServer(new Payloads.TerritoryEdit(Payloads.TerritoryEdit.LEAVE, 0, 0, "", a.id()));
                        minecraft.setScreen(parent);
                    }, Component.translatable("velvevo.territory.access.leave_confirm"), Component.literal(a.name()))));
            // The tooltip area stops 60 px short of the right edge so hovering the leave button
            // does not show it.
            if (mx >= rx && mx < rx + rw - 60 && my >= ry && my < ry + ROW - 2)
                tooltip(allowedTooltip(a.name(), a.allowed()));
        });
        if (access.isEmpty())
            g.drawString(font, Component.translatable("velvevo.territory.access.none"), rx0 + 4, top + 20, Ui.TEXT_MUTED, false);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** A one-line "allowed: n/total" summary plus a marker for custom row permissions. */
    private void summary(GuiGraphics g, int x, int y, int bits, boolean custom) {
        // The summary counts set bits; for example, 3 of 8 is drawn dim, 8 of 8 green and 0 red.
        int n = Integer.bitCount(bits);
        int total = Claims.Action.values().length;
        Component s = Component.translatable("velvevo.territory.access.allowed", n, total);
        g.drawString(font, s, x, y, n == total ? Ui.GREEN : n == 0 ? Ui.RED : Ui.TEXT_DIM, false);
        if (custom)
            g.drawString(font, Component.translatable("velvevo.territory.access.custom"),
                    x + font.width(s) + 6, y, Ui.PURPLE, false);
    }

    private interface RowRenderer {
        void render(int index, int x, int y, int w);
    }

    /** Render a scrollable, per-column list; returns the clamped scroll offset. */
    private int list(GuiGraphics g, int x, int y, int w, int bottom, int count, int scroll, RowRenderer row) {
        // At least one row is always shown; for example, 250 px of space gives 250 / 30 = 8 rows.
        int rows = Math.max(1, (bottom - y) / ROW);
        // The offset is clamped to 0..count - rows; for example, 10 entries with 8 rows allows
        // offsets 0 to 2, and a short list is pinned to 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, count - rows));
        for (int i = 0; i < rows && i + scroll < count; i++) row.render(i + scroll, x, y + i * ROW, w);
        // The scrollbar is drawn only when the entries overflow the visible rows.
        if (count > rows) Ui.scrollbar(g, x + w + 2, y, rows * ROW, scroll, count - rows, rows, count);
        return scroll;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel event moves one row, and upward scrolling (positive sy) lowers the offset.
        // Which column scrolls depends on whether the pointer is left of the panel's centre, and
        // the event is always consumed.
        int d = (int) Math.signum(sy);
        if (mx < px + pw / 2.0) scrollL = Math.max(0, scrollL - d);
        else scrollR = Math.max(0, scrollR - d);
        return true;
    }
}
