/*
 * Edits an ordered list of item icons for a quest. It works on its own copy of the caller's list,
 * which reaches the callback only when Done is pressed. Each frame, renderContent lays out a grid
 * with one slot per icon plus a trailing add slot, attaches a click action to each slot, and draws
 * a preview that cycles through the icons. Index 0 is the main icon and gets a gold bar; removing
 * it moves the next icon into that place.
 */
package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Manage a quest's icons: multiple icons for a quest, the first being the main one.
 */
public class QuestIconsDialog extends PanelScreen {

    /**
     * Side length of a slot in pixels; slots sit SLOT + 6 apart in both directions.
     */
    private static final int SLOT = 40;

    private final List<ItemStack> icons;
    private final Consumer<List<ItemStack>> onDone;

    public QuestIconsDialog(Screen parent, List<ItemStack> current, Consumer<List<ItemStack>> onDone) {
        super(Component.translatable("velvevo.edit.icons.title"), parent, 380, 250);
        this.icons = new ArrayList<>(current);
        this.onDone = onDone;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;
        int y = py + 30;

        List<FormattedCharSequence> hint = font.split(
                Component.translatable("velvevo.edit.icons.hint", 1.5D), w);
        for (FormattedCharSequence line : hint) {
            g.drawString(font, line, x, y, Ui.TEXT_MUTED, false);
            y += 10;
        }
        y += 8;

        // Counts the slots that fit across, with a 6 px gap after each; the +6 on the width lets
        // the last slot drop its gap. A width of 356 gives 362 / 46 = 7, and the result is never
        // less than 1.
        int perRow = Math.max(1, (w + 6) / (SLOT + 6));
        // One slot per icon plus the add slot, capped at 8; with 8 or more icons the add slot is
        // not drawn and only the first 8 icons appear.
        int n = Math.min(8, icons.size() + 1);
        for (int i = 0; i < n; i++) {
            int sx = x + (i % perRow) * (SLOT + 6);
            int sy = y + (i / perRow) * (SLOT + 6);
            boolean hover = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
            if (i < icons.size()) {
                Ui.inset(g, sx, sy, SLOT, SLOT, hover ? Ui.ROW_HOVER : Ui.DEEP);
                Ui.item(g, icons.get(i), sx + SLOT / 2f, sy + SLOT / 2f, SLOT * 0.6f);
                if (i == 0) {
                    Ui.fill(g, sx, sy, SLOT, 2, Ui.GOLD); // main icon
                }
                if (hover) {
                    Ui.fill(g, sx + SLOT - 11, sy + 1, 10, 10, 0xC0000000);
                    Icon.CROSS.draw(g, sx + SLOT - 9, sy + 3, 1, Ui.RED);
                    tooltip(Component.translatable(i == 0 ? "velvevo.edit.icons.main_tip" : "velvevo.edit.icons.remove_tip",
                            iconName(icons.get(i))));
                }
                // Copy of the loop index so the lambda can capture it.
                int idx = i;
                hit(sx, sy, SLOT, SLOT, () -> icons.remove(idx));
            } else {
                Ui.inset(g, sx, sy, SLOT, SLOT, hover ? Ui.ROW_HOVER : Ui.DEEPER);
                Icon.PLUS.draw(g, sx + SLOT / 2 - 2, sy + SLOT / 2 - 2, 1, hover ? Ui.GREEN : Ui.TEXT_MUTED);
                if (hover) {
                    tooltip(Component.translatable("velvevo.edit.icons.add_tip"));
                }
                // The slot position is passed so the picker appears just below this slot;
                // icons::add appends whatever it yields after the existing icons.
                hit(sx, sy, SLOT, SLOT, () -> pickIcon(sx, sy + SLOT + 2, 150, icons::add));
            }
        }

        // Live preview of the cycling icon
        int rows = (n + perRow - 1) / perRow;
        // The row count comes from a ceiling division, so the preview starts below the last grid
        // row: 8 slots at 7 per row take 2 rows.
        int previewY = y + rows * (SLOT + 6) + 4;
        Ui.header(g, font, Component.translatable("velvevo.edit.icons.preview"), x, previewY, Ui.ACCENT);
        Ui.inset(g, x, previewY + 14, 56, 56, Ui.DEEP);
        if (!icons.isEmpty()) {
            // The shown icon changes every 1.5 seconds, the same value given to the hint text. At
            // 4,600 ms with 3 icons, 4600 / 1500 = 3 and 3 % 3 = 0, so the main icon shows.
            ItemStack shown = icons.get((int) ((System.currentTimeMillis() / 1_500) % icons.size()));
            Ui.item(g, shown, x + 28, previewY + 14 + 28, 36f);
        }
        if (icons.size() > 1) {
            Component count = Component.translatable("velvevo.edit.icons.count", icons.size());
            g.drawString(font, count, x + 64, previewY + 18, Ui.TEXT_DIM, false);
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.SUCCESS, () -> {
            // The dialog's own working list is passed, not a fresh copy.
            onDone.accept(icons);
            onClose();
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }
}
