/*
 * An admin panel that fetches the server territory config, lets an admin edit a local copy, and
 * sends the edited copy back as JSON. The static onConfig stores each delivered JSON string and
 * bumps a shared version counter. Each render frame compares that counter with the instance's seen
 * value and parses the config at most once per delivery. Rendering draws a left column of
 * switches, limits and player rights and a right column of default area permissions and protection
 * switches. A bottom bar's Apply sends the JSON and closes, while Cancel only closes.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.TerritoryConfig;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Admin: edit the server territory config (defaults, limits, switches). */
public class TerritoryAdminScreen extends PanelScreen {
    public static Icon icon() { return Icon.FLAG; }

    /**
     * Static so that onConfig can store a reply without holding a screen instance; the counter
     * tells an open screen that a new string has arrived.
     */
    @Nullable
    private static String received;
    private static int version;
    public static void onConfig(String json) { received = json; version++; }

    @Nullable private TerritoryConfig cfg;
    /**
     * Starts at -1, which never equals the counter after a delivery, so the first reply is always
     * parsed.
     */
    private int seen = -1;

    public TerritoryAdminScreen(Screen parent) {
        super(Component.translatable("velvevo.territory.admin.title"), parent, 620, 330);
        // Drops JSON kept from an earlier screen, so this screen waits for a new onConfig call
        // before it shows anything.
        received = null;
    }

    @Override
    protected void init() {
        super.init();
        // The cfg check keeps a repeated init from sending the request again once the config has
        // loaded.
        if (cfg == null) PacketDistributor.sendToServer(new Payloads.TerritoryAdmin(""));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // Parses at most once per delivery. If fromJson yields null, seen already equals version,
        // so the same string is not parsed again until another onConfig call.
        if (cfg == null && received != null && seen != version) { seen = version; cfg = TerritoryConfig.fromJson(received); }
        // An effectively final local copy that the edit lambdas below can capture.
        TerritoryConfig c = cfg;
        if (c == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.territory.loading"), px + pw / 2, py + ph / 2, Ui.TEXT_MUTED);
            return;
        }

        int x = px + 12;
        int w = pw - 24;
        // Two columns with a 16 px gap. For example, pw 620 gives w 596, colW (596-16)/2 = 290 and
        // rx = x+306.
        int colW = (w - 16) / 2;
        int rx = x + colW + 16;
        int y = py + 28;

        // --- left column: general / limits / default player rights -----------------
        Ui.header(g, font, Component.translatable("velvevo.territory.admin.general"), x, y, Ui.GOLD);
        y += 14;
        toggle(g, x, y, c.enabled, Component.translatable("velvevo.territory.admin.enabled"), mx, my, () -> c.enabled = !c.enabled);
        y += 18;
        // Holding Shift steps by 10 instead of 1. The result is clamped to 0..100000, so pressing
        // minus at 3 gives 0.
        y = stepRow(g, x, y, colW, "velvevo.territory.admin.claims", String.valueOf(c.claims), mx, my, d -> c.claims = Mth.clamp(c.claims + d * (hasShiftDown() ? 10 : 1), 0, 100000));
        y = stepRow(g, x, y, colW, "velvevo.territory.admin.force", String.valueOf(c.forceLoads), mx, my, d -> c.forceLoads = Mth.clamp(c.forceLoads + d, 0, 10000));
        // A value of 0 is shown as the unlimited label instead of a number.
        y = stepRow(g, x, y, colW, "velvevo.territory.admin.max_allies",
                c.maxAllies == 0 ? Component.translatable("velvevo.territory.admin.unlimited").getString() : String.valueOf(c.maxAllies),
                mx, my, d -> c.maxAllies = Mth.clamp(c.maxAllies + d, 0, 1000));
        // Steps by 4, or by 16 with Shift, clamped to 8..128. For example, 12 minus 16 gives 8.
        y = stepRow(g, x, y, colW, "velvevo.territory.admin.map_range",
                Component.translatable("velvevo.territory.admin.chunks", c.mapRange).getString(),
                mx, my, d -> c.mapRange = Mth.clamp(c.mapRange + d * (hasShiftDown() ? 16 : 4), 8, 128));
        // Drawn at the y returned by the last stepRow; the y += 22 below covers this row plus a
        // gap before the next header.
        toggle(g, x, y, c.forceLoadOffline, Component.translatable("velvevo.territory.admin.offline"), mx, my, () -> c.forceLoadOffline = !c.forceLoadOffline);
        y += 22;

        Ui.header(g, font, Component.translatable("velvevo.territory.admin.player_can"), x, y, Ui.ACCENT);
        y += 14;
        // CAN_BITS and CAN_KEYS are parallel arrays, so the same index pairs each bit with its
        // label key.
        for (int i = 0; i < TerritoryConfig.CAN_BITS.length; i++) {
            int bit = TerritoryConfig.CAN_BITS[i];
            String key = "velvevo.territory.admin.can." + TerritoryConfig.CAN_KEYS[i];
            // The XOR flips only this bit in playerCan and leaves the other rights as they are.
            toggle(g, x, y, c.can(bit), Component.translatable(key), mx, my, () -> c.playerCan ^= bit);
            // The hover area spans the full column width and 12 px of this row, and it uses the
            // key plus ".tip".
            if (mx >= x && mx < x + colW && my >= y && my < y + 12) this.tooltip(Component.translatable(key + ".tip"));
            y += 16;
        }

        // --- right column: default area permissions + zone switches ----------------
        int ry = py + 28;
        Ui.header(g, font, Component.translatable("velvevo.territory.admin.defaults"), rx, ry, Ui.GOLD);
        ry += 12;
        // The hint wraps to the column width, and each line advances the row by 10 px.
        for (FormattedCharSequence line : font.split(Component.translatable("velvevo.territory.admin.defaults_hint"), colW)) {
            g.drawString(font, line, rx, ry, Ui.TEXT_MUTED, false);
            ry += 10;
        }
        ry += 4;

        int labelW = 128;
        // With colW 290, segW is 162 and sw (162-4)/3 = 52, so the three level buttons sit 54 px
        // apart.
        int segW = colW - labelW;
        for (Claims.Action action : Claims.Action.values()) {
            // perms is indexed by Action ordinal, so the array needs one slot per Action value.
            int cur = c.perms[action.ordinal()];
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.perm." + action.key()).getString(), labelW - 4), rx, ry + 3, Ui.TEXT, false);
            int sw = (segW - 4) / 3;
            for (int lvl = 0; lvl < 3; lvl++) {
                final int level = lvl;
                String label = Ui.ellipsize(font, Component.translatable("velvevo.territory.level." + lvl).getString(), sw - 4);
                // Highlights the current level, using the warning style when that level is
                // EVERYONE. A click stores the captured level for this action.
                button(g, rx + labelW + lvl * (sw + 2), ry, sw, 13, Component.literal(label),
                        mx, my, cur == lvl ? (lvl == Claims.EVERYONE ? Ui.Style.WARNING : Ui.Style.PRIMARY) : Ui.Style.NEUTRAL, () -> c.perms[action.ordinal()] = level);
            }
            ry += 15;
        }

        ry += 4;
        toggle(g, rx, ry, c.protectExplosions, Component.translatable("velvevo.territory.explosions"), mx, my, () -> c.protectExplosions = !c.protectExplosions);
        ry += 16;
        toggle(g, rx, ry, c.protectFire, Component.translatable("velvevo.territory.fire"), mx, my, () -> c.protectFire = !c.protectFire);
        ry += 16;
        toggle(g, rx, ry, c.pvp, Component.translatable("velvevo.territory.pvp"), mx, my, () -> c.pvp = !c.pvp);

        // --- bottom bar ------------------------------------------------------------
        int by = py + ph - 22;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        // The hint is cut to w-180 so that it stays clear of the two 80 px buttons on the right.
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.admin.draft_hint").getString(), w - 180), x, by + 4, Ui.TEXT_MUTED, false);
        // Sends the edited config as JSON to the server, then closes the screen.
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.treasure.apply"), mx, my, Ui.Style.SUCCESS,
                () -> { PacketDistributor.sendToServer(new Payloads.TerritoryAdmin(c.toJson())); onClose(); });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /** A "- value +" stepper row. */
    private int stepRow(GuiGraphics g, int x, int y, int w, String key, String value, int mx, int my, Consumer<Integer> step) {
        // The label gets w-112 px. The controls take the last 104 px: minus at sx (16 px), the
        // value box at sx+17 (70 px) and plus at sx+88 (16 px), ending exactly at x+w.
        g.drawString(font, Ui.ellipsize(font, Component.translatable(key).getString(), w - 112), x, y + 4, Ui.TEXT_DIM, false);
        int sx = x + w - 104;
        button(g, sx, y, 16, 16, Component.literal("-"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(-1));
        Ui.inset(g, sx + 17, y, 70, 16, Ui.DEEPER);
        // Centers the text in the 70 px box by offsetting it half of the unused width.
        g.drawString(font, value, sx + 17 + (70 - font.width(value)) / 2, y + 4, Ui.TEXT, false);
        button(g, sx + 88, y, 16, 16, Component.literal("+"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(1));
        return y + 20;
    }
}
