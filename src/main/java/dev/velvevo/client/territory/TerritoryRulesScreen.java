/*
 * Lists the rules of one kind at a time for a territory, with its own rules first and, when a
 * server supplier is given, the server's rules after them. The rows are rebuilt every frame from
 * the suppliers and filtered by the selected kind tab, and the scroll offset is clamped during
 * render against the resulting height. Adding opens TerritoryRuleDialog with the current kind and
 * onAdd, unless the territory already holds MAX_PER_TERRITORY rules. Removing goes through a
 * confirm dialog and then calls onRemove with the target and a packed key. Add and delete controls
 * appear only when canEdit is true, and server rows never get a delete button.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.ConfirmDialog;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.territory.TerritoryRule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

import org.jetbrains.annotations.Nullable;

/// The rules editor for a territory. Server rules are listed alongside the
/// territory's own for reference and cannot be removed here.
public class TerritoryRulesScreen extends PanelScreen {
    /**
     * Rows are laid out every ROW_H pixels and filled 2 px shorter to leave a gap; one wheel notch
     * also scrolls by this amount.
     */
    private static final int ROW_H = 24;

    private final Supplier<List<TerritoryRule>> mine;
    /**
     * When null, only the territory's own rules are listed.
     */
    private final @Nullable Supplier<List<TerritoryRule>> server;
    private final boolean canEdit;
    private final Consumer<TerritoryRule> onAdd;
    /**
     * Receives the rule target and an int with the actions in the low bits and the kind shifted
     * left by 8.
     */
    private final BiConsumer<String, Integer> onRemove;

    /**
     * Pixel offset into the list; mouseScrolled only bounds it below, and renderContent clamps it
     * above.
     */
    private int scroll;
    /**
     * The selected tab; a tab's index is stored directly as the kind.
     */
    private int kind = TerritoryRule.BLOCK;

    public TerritoryRulesScreen(Screen parent, Component title, Supplier<List<TerritoryRule>> mine,
                                @Nullable Supplier<List<TerritoryRule>> server, boolean canEdit,
                                Consumer<TerritoryRule> onAdd, BiConsumer<String, Integer> onRemove) {
        super(title, parent, 520, 340);
        this.mine = mine;
        this.server = server;
        this.canEdit = canEdit;
        this.onAdd = onAdd;
        this.onRemove = onRemove;
    }

    private record Row(TerritoryRule rule, boolean fromServer) {}

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        List<Row> rows = new ArrayList<>();
        for (TerritoryRule r : mine.get()) if (r.kind() == kind) rows.add(new Row(r, false));
        if (server != null) {
            for (TerritoryRule r : server.get()) if (r.kind() == kind) rows.add(new Row(r, true));
        }
        // Counts all of the territory's rules across every kind, not just the rows shown, and
        // drives both the count chip and the add limit.
        int own = mine.get().size();

        // Kind tabs.
        int tabX = x;
        String[] kinds = {"blocks", "mobs", "items"};
        Icon[] kindIcons = {Icon.CUBE, Icon.FLAG, Icon.HAMMER};
        for (int k = 0; k < 3; k++) {
            int tabKind = k;
            Component name = Component.translatable("velvevo.territory.rule.kind." + kinds[k]);
            // The extra 28 px leaves room for the tab icon and padding.
            int tw = font.width(name) + 28;
            iconButton(g, tabX, py + 26, tw, 16, kindIcons[k], name, mx, my,
                kind == k ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                kind == k ? Ui.TEXT : Ui.TEXT_DIM, () -> { kind = tabKind; scroll = 0; });
            tabX += tw + 3;
        }
        Ui.chip(g, font, tabX + 4, py + 28,
            Component.translatable("velvevo.territory.rule.count", own, TerritoryRule.MAX_PER_TERRITORY),
            Ui.PURPLE);

        if (canEdit) {
            iconButton(g, px + pw - 12 - 110, py + 26, 110, 16, Icon.PLUS,
                Component.translatable("velvevo.territory.rule.add"), mx, my, Ui.Style.SUCCESS, 0xFFB8FFD9,
                () -> {
                // Uses the count captured in this frame's render.
                if (own >= TerritoryRule.MAX_PER_TERRITORY) {
                    error(Component.translatable("velvevo.territory.rule.limit", TerritoryRule.MAX_PER_TERRITORY));
                } else {
                    minecraft.setScreen(new TerritoryRuleDialog(this, kind, onAdd));
                }
            });
        } else {
            g.drawString(font, Component.translatable("velvevo.territory.rule.locked"),
                px + pw - 12 - font.width(Component.translatable("velvevo.territory.rule.locked")),
                py + 30, Ui.GOLD, false);
        }

        int top = py + 50;
        int bottom = py + ph - 40;
        Ui.inset(g, x, top, w, bottom - top, Ui.DEEP);
        // Content height plus 4 px of padding; with 12 rows it is 292, so a 250 px view can scroll
        // at most 42 px.
        int total = rows.size() * ROW_H + 4;
        // Keeps scroll between 0 and the content height minus the view height, or at 0 when
        // everything fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
        g.enableScissor(x + 1, top + 1, x + w - 1, bottom - 1);
        // Paired with clearClip after the rows, around the same top and bottom band as the
        // scissor.
        clipHits(top, bottom);
        if (rows.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("velvevo.territory.rule.empty"),
                px + pw / 2, top + 24, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.territory.rule.empty2"),
                px + pw / 2, top + 38, Ui.TEXT_MUTED);
        }
        // The first row sits 2 px below the top of the inset, shifted up by the scroll offset.
        int y = top + 2 - scroll;
        for (Row row : rows) {
            row(g, row, x + 3, y, w - 12, mx, my, top, bottom);
            y += ROW_H;
        }
        g.disableScissor();
        clearClip();
        // The scrollbar is drawn only when the rows are taller than the view.
        if (total > bottom - top) {
            Ui.scrollbar(g, x + w - 6, top + 2, bottom - top - 4, scroll, total - (bottom - top),
                bottom - top, total);
        }

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        g.drawString(font, Component.translatable("velvevo.territory.rule.hint"), x, by + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.waypoint.close"), mx, my,
            Ui.Style.NEUTRAL, this::onClose);
    }

    private void row(GuiGraphics g, Row row, int x, int y, int w, int mx, int my, int top, int bottom) {
        TerritoryRule r = row.rule();
        // Hover also requires the cursor inside the list band, so a row scrolled out of view under
        // the cursor is not highlighted.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + ROW_H - 2 && my >= top && my < bottom;
        Ui.fill(g, x, y, w, ROW_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
        // Level 2 is gold, level 1 is accent and anything else is red; server rows get a muted
        // stripe instead.
        int levelColor = r.level() == 2 ? Ui.GOLD : (r.level() == 1 ? Ui.ACCENT : Ui.RED);
        Ui.fill(g, x, y, 3, ROW_H - 2, row.fromServer() ? Ui.TEXT_MUTED : levelColor);

        ItemStack icon = ItemStack.EMPTY;
        // Targets starting with "#" or "be:" or ending with ":*" are not looked up as single ids,
        // and tryParse yields null for text it cannot parse, so such rows show the cube icon.
        ResourceLocation id = r.target().startsWith("#") || r.target().startsWith("be:") || r.target().endsWith(":*")
            ? null : ResourceLocation.tryParse(r.target());
        if (id != null && r.kind() == TerritoryRule.BLOCK && BuiltInRegistries.BLOCK.containsKey(id)) {
            icon = new ItemStack(BuiltInRegistries.BLOCK.get(id));
        } else if (id != null && r.kind() == TerritoryRule.ITEM && BuiltInRegistries.ITEM.containsKey(id)) {
            icon = new ItemStack(BuiltInRegistries.ITEM.get(id));
        } else if (id != null && r.kind() == TerritoryRule.ENTITY && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            // Entities are shown by their spawn egg; with no egg the icon stays empty and the
            // fallback cube is drawn.
            SpawnEggItem egg = SpawnEggItem.byId(BuiltInRegistries.ENTITY_TYPE.get(id));
            if (egg != null) icon = new ItemStack(egg);
        }
        int tx = x + 10;
        if (!icon.isEmpty()) {
            Ui.item(g, icon, x + 17, y + 12 - 1, 14f);
            tx = x + 30;
        } else {
            Icon.CUBE.draw(g, x + 9, y + 7, 1, Ui.TEXT_MUTED);
            tx = x + 22;
        }

        // Deletable rows reserve 24 px on the right for the trash button.
        int right = x + w - 6 - (canEdit && !row.fromServer() ? 24 : 0);
        // Leave room on the right for the actions and the level.
        int chipX = right - 100;
        // The target always gets at least 40 px before being shortened with an ellipsis.
        String target = Ui.ellipsize(font, r.target(), Math.max(40, chipX - tx - 150));
        g.drawString(font, target, tx, y + 4, row.fromServer() ? Ui.TEXT_DIM : Ui.TEXT, false);
        g.drawString(font, Component.translatable(row.fromServer() ? "velvevo.territory.rule.server"
            : "velvevo.territory.rule.territory"), tx, y + 14, Ui.TEXT_MUTED, false);

        // The enabled actions, as small words.
        int cx = right - 250;
        for (int i = 0; i < 3; i++) {
            boolean on = (r.actions() & (1 << i)) != 0;
            String key = TerritoryRuleDialog.actionKey(r.kind(), i);
            Component name = Component.translatable("velvevo.territory.rule." + key);
            int cw = font.width(name) + 10;
            if (on) {
                Ui.fill(g, cx, y + 4, cw, 12, Ui.withAlpha(levelColor, 56));
                g.drawString(font, name, cx + 5, y + 6, levelColor, false);
                cx += cw + 3;
            }
        }
        // Who, in one word.
        Component who = Component.translatable("velvevo.territory.level." + r.level());
        g.drawString(font, who, right - font.width(who), y + 8, levelColor, false);

        if (canEdit && !row.fromServer()) {
            iconButton(g, x + w - 6 - 20, y + 3, 20, 16, Icon.TRASH, Component.empty(), mx, my,
                Ui.Style.DANGER, 0xFFFFB3BA,
                () -> minecraft.setScreen(new ConfirmDialog(yes -> {
                    // For actions 5 (bits 0 and 2) and kind 1 the packed value is 5 | 256 = 261.
                    if (yes) onRemove.accept(r.target(), r.actions() | (r.kind() << 8));
                    // Returns to this screen whether or not the deletion was confirmed.
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.territory.rule.delete"),
                    Component.literal(r.target()))));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a dropdown is open, the wheel is left to the superclass.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // A positive wheel delta moves toward the top, one row height per notch.
        scroll = Math.max(0, scroll - (int) (sy * ROW_H));
        return true;
    }
}
