/*
 * Edits one ally's permissions on this territory and hands the result to the caller's Result when
 * Save is pressed. The starting mode depends on the ally's stored perms: a non-negative value
 * means custom rules, and anything else means bits are derived from the territory's level array.
 * Each frame, renderContent draws a mode switch, a wrapped hint, a two-column grid of actions, and
 * Save/Cancel buttons, all reading and changing the shared custom and bits fields.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.territory.Claims;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Per-ally permissions editor. Starts in default mode (derived from the territory's permissions)
 * unless the ally already has custom rules; custom mode lets each action be toggled.
 */
public class AllyRulesScreen extends PanelScreen {

    /**
     * Receives the final bitmask and mode; Save calls it once and then closes the screen.
     */
    public interface Result {
        void accept(int bits, boolean custom);
    }

    private final TerritoryData.Ally ally;
    private final int[] territoryPerms;
    private final Result onSave;

    /**
     * Switching to custom only sets this flag, so custom editing starts from whatever bits held in
     * default mode. Switching back to default recomputes bits and discards custom edits.
     */
    private boolean custom;
    private int bits;

    public AllyRulesScreen(Screen parent, TerritoryData.Ally ally, int[] territoryPerms, Result onSave) {
        super(Component.translatable("velvevo.territory.ally_rules.title", ally.name()), parent, 380, 320);
        this.ally = ally;
        this.territoryPerms = territoryPerms;
        this.onSave = onSave;
        // A negative stored value, for example -1, means the ally follows the territory, so the
        // screen opens in default mode.
        this.custom = ally.perms() >= 0;
        this.bits = custom ? ally.perms() : defaultBits();
    }

    /** Default mode bitmask from a territory permission array (levels: 0 nobody, 1 allies, 2 all). */
    private int defaultBits() {
        int b = 0;
        for (Claims.Action a : Claims.Action.values()) {
            // Actions past the end of territoryPerms count as the ALLIES level, so default mode
            // allows them.
            int lvl = a.ordinal() < territoryPerms.length ? territoryPerms[a.ordinal()] : Claims.ALLIES;
            if (lvl >= Claims.ALLIES) b |= a.bit();
        }
        return b;
    }

    private boolean everyone(Claims.Action a) {
        // An action missing from the array is never treated as open to everyone.
        return a.ordinal() < territoryPerms.length && territoryPerms[a.ordinal()] == Claims.EVERYONE;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int y = py + 28;

        // Segmented choice: tied to the territory (default) or custom rules.
        int bw = (w - 4) / 2;
        // The default button is highlighted while not in custom mode. Pressing it recomputes bits,
        // so earlier toggles are lost.
        button(g, x, y, bw, 18, Component.translatable("velvevo.territory.ally_rules.use_default"), mx, my,
                custom ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY, () -> {
                    custom = false;
                    bits = defaultBits();
                });
        button(g, x + bw + 4, y, bw, 18, Component.translatable("velvevo.territory.ally_rules.use_custom"), mx, my,
                custom ? Ui.Style.NEBULA : Ui.Style.NEUTRAL, () -> custom = true);
        y += 26;

        // The hint wraps to the content width at 10 px per line, so a longer hint pushes the grid
        // further down.
        List<FormattedCharSequence> hint = font.split(Component.translatable(custom
                ? "velvevo.territory.ally_rules.custom_hint" : "velvevo.territory.ally_rules.default_hint"), w);
        for (FormattedCharSequence line : hint) {
            g.drawString(font, line, x, y, Ui.TEXT_MUTED, false);
            y += 10;
        }
        y += 6;

        // Permission checkboxes, two columns.
        int colW = (w - 8) / 2;
        Claims.Action[] actions = Claims.Action.values();
        for (int i = 0; i < actions.length; i++) {
            Claims.Action a = actions[i];
            // Actions alternate between two columns, 20 px per row; for example, i = 3 lands in
            // column 1, row 1, at cy = y + 20.
            int cx = x + (i % 2) * (colW + 8);
            int cy = y + (i / 2) * 20;
            // Actions open to everyone show as on even when their bit is clear.
            boolean on = (bits & a.bit()) != 0 || everyone(a);
            Component label = Component.translatable("velvevo.territory.perm." + a.key());
            // Everyone-level actions are always checked and cannot be toggled, whatever the mode;
            // their bit in bits is left unchanged and saved as it is.
            if (everyone(a)) {
                Icon.CHECK.draw(g, cx + 2, cy + 3, 1, Ui.GREEN);
                g.drawString(font, Ui.ellipsize(font, label.getString(), colW - 16),
                        cx + 14, cy + 2, Ui.TEXT_MUTED, false);
                if (mx >= cx && mx < cx + colW && my >= cy && my < cy + 14)
                    tooltip(Component.translatable("velvevo.territory.ally_rules.everyone"));
            } else if (custom) {
                // Toggling flips just this action's bit with XOR.
                toggle(g, cx, cy, on, Component.literal(Ui.ellipsize(font, label.getString(), colW - 34)),
                        mx, my, () -> bits ^= a.bit());
            } else {
                (on ? Icon.CHECK : Icon.CROSS).draw(g, cx + 2, cy + 3, 1, on ? Ui.GREEN : Ui.TEXT_MUTED);
                g.drawString(font, Ui.ellipsize(font, label.getString(), colW - 16),
                        cx + 14, cy + 2, on ? Ui.TEXT_DIM : Ui.TEXT_MUTED, false);
            }
            // Everyone-level rows already got their own tooltip above, so they are excluded here.
            if (mx >= cx && mx < cx + colW && my >= cy && my < cy + 14 && !everyone(a))
                tooltip(Component.translatable("velvevo.territory.perm." + a.key() + ".tip"));
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> {
                    // In default mode the saved bits are the freshly derived defaults, passed with
                    // custom = false.
                    onSave.accept(bits, custom);
                    onClose();
                });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }
}
