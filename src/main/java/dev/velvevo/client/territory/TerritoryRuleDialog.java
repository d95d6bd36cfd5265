/*
 * Builds one TerritoryRule of a fixed kind from three parts: a target string, a bit mask of
 * actions and a level from 0 to 2. The rule is then handed to a callback. The target can be typed
 * into the text field or filled in by a registry picker chosen by kind, and both paths write the
 * same target field. Action and level buttons are redrawn every frame from the current state and
 * change it in their click handlers. Saving checks the stripped target and a non-empty mask,
 * returns to the parent screen, then passes the new rule to onDone.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.territory.TerritoryRule;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/// Adds one rule: what it targets, which actions it covers and who it applies
/// to.
public class TerritoryRuleDialog extends PanelScreen {
    private final Consumer<TerritoryRule> onDone;
    /**
     * Compared against TerritoryRule.BLOCK, ENTITY and ITEM, this picks the picker, the help text,
     * the number of action toggles and the action names.
     */
    private final int kind;

    private String target = "";
    private int actions = TerritoryRule.USE; // bit 2: "use" for blocks, "interact"/"use_item" otherwise
    /**
     * Starts at 2; the three "who" buttons set it to 0, 1 or 2, and the same number selects the
     * level's translation key.
     */
    private int level = 2;
    /**
     * Kept as a field so the picker callbacks can push a chosen id back into the text box.
     */
    private Fields.Text field;

    public TerritoryRuleDialog(Screen parent, int kind, Consumer<TerritoryRule> onDone) {
        super(Component.translatable("velvevo.territory.rule.new"), parent, 440, 270);
        this.onDone = onDone;
        this.kind = kind;
    }

    /// The action name for a rule kind and action bit.
    static String actionKey(int kind, int bit) {
        // Bits 0 and 1 are named by kind alone, and any other bit falls to the third name. For
        // example, ITEM with bit 2 gives "use_item" and BLOCK with bit 2 gives "use".
        // TerritoryRulesScreen uses this to label the chips on its rows.
        if (kind == TerritoryRule.BLOCK) {
            return bit == 0 ? "break" : (bit == 1 ? "place" : "use");
        }
        return bit == 0 ? "attack" : (bit == 1 ? "place" : (kind == TerritoryRule.ENTITY ? "interact" : "use_item"));
    }

    @Override
    protected void init() {
        super.init();
        // The width leaves 116 px on the right for the 110-wide pick button drawn at the same y
        // plus a gap; the field is seeded with target so a rebuilt field keeps the text, and
        // accepts up to 120 characters.
        field = new Fields.Text(font, px + 12, py + 44, pw - 24 - 116, 20, target, 120)
            .hint(Component.translatable("velvevo.territory.rule.target_hint"));
        field.setResponder(s -> target = s);
        addRenderableWidget(field);
        setFocused(field);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        label(g, Component.translatable("velvevo.territory.rule.target"), x, py + 32);
        iconButton(g, x + w - 110, py + 44, 110, 20, Icon.SEARCH,
            Component.translatable("velvevo.territory.rule.pick." + kind), mx, my,
            Ui.Style.NEUTRAL, Ui.ACCENT, () -> {
            if (kind == TerritoryRule.ENTITY) {
                // The entity picker supplies an id that is turned into a string, the block picker
                // supplies a string directly, and items are resolved to their registry key.
                Pickers.entities(this, id -> {
                    target = id.toString();
                    field.setValue(target);
                });
            } else if (kind == TerritoryRule.ITEM) {
                Pickers.items(this, stack -> {
                    target = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    field.setValue(target);
                });
            } else {
                Pickers.blocks(this, id -> {
                    target = id;
                    field.setValue(id);
                });
            }
        });
        int y = py + 70;
        for (var line : font.split(
                Component.translatable("velvevo.territory.rule.target_help." + kind), w)) {
            g.drawString(font, line, x, y, Ui.TEXT_MUTED, false);
            y += 10;
        }

        // Actions: one toggle per applicable bit.
        y = py + 128;
        label(g, Component.translatable("velvevo.territory.rule.actions"), x, y);
        // Block rules get three toggles, while mob and item rules get two.
        int bits = kind == TerritoryRule.BLOCK ? 3 : 2;
        // Button width is always sized for three columns with 4 px gaps, so two-toggle rows line
        // up with the three level buttons below.
        int bw = (w - 8) / 3;
        for (int n = 0; n < bits; n++) {
            // Block rules use bits 0-2 directly; mob/item rules have two toggles, mapped to bits 0 and 2.
            int bit = kind == TerritoryRule.BLOCK ? n : (n == 0 ? 0 : 2);
            // For a mob rule, toggle n = 1 maps to bit 2, so value is 4; clicking XORs it in or
            // out of actions.
            int value = 1 << bit;
            String key = actionKey(kind, bit);
            boolean on = (actions & value) != 0;
            button(g, x + n * (bw + 4), y + 12, bw, 18,
                Component.translatable("velvevo.territory.rule." + key), mx, my,
                on ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> actions ^= value);
            // Repeats the button rectangle, from y + 12 up to but not including y + 30, to show
            // the tooltip only while hovering that toggle.
            if (mx >= x + n * (bw + 4) && mx < x + n * (bw + 4) + bw && my >= y + 12 && my < y + 30) {
                tooltip(Component.translatable("velvevo.territory.rule." + key + ".tip"));
            }
        }

        // Who.
        y = py + 172;
        label(g, Component.translatable("velvevo.territory.rule.who"), x, y);
        for (int lvl = 0; lvl < 3; lvl++) {
            // Copied because the click lambda needs a value that does not change with the loop.
            int n = lvl;
            // A selected level 2 is drawn as warning, 0 as danger and 1 as primary; unselected
            // levels are neutral.
            Ui.Style st = level == lvl ? (lvl == 2 ? Ui.Style.WARNING
                : lvl == 0 ? Ui.Style.DANGER : Ui.Style.PRIMARY) : Ui.Style.NEUTRAL;
            button(g, x + lvl * (bw + 4), y + 12, bw, 18,
                Component.translatable("velvevo.territory.level." + lvl), mx, my, st, () -> level = n);
        }
        g.drawString(font, Component.translatable("velvevo.territory.rule.who_help"),
            x, y + 36, Ui.TEXT_MUTED, false);

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
            Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
            Ui.Style.NEUTRAL, this::onClose);
    }

    private void save() {
        // Whitespace is stripped before validation and the stripped text is what goes into the
        // rule.
        String t = target.strip();
        if (!TerritoryRule.validTarget(kind, t)) {
            error(Component.translatable("velvevo.territory.rule.invalid_target"));
            return;
        }
        // A rule with no action bits set is refused.
        if (actions == 0) {
            error(Component.translatable("velvevo.territory.rule.no_action"));
            return;
        }
        // The parent screen is shown again before onDone runs, so the callback acts with the
        // parent already in place.
        minecraft.setScreen(parent);
        onDone.accept(new TerritoryRule(kind, t, actions, level));
    }
}
