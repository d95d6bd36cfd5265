/*
 * Modal panel that asks for a material amount for one item, keeps the typed text in value, and
 * parses it with AmountParser using the item's max stack size. Each frame draws a live preview,
 * quick-add buttons that rewrite the text as a plain number, and Save and Cancel; Save closes only
 * when the text parses.
 */
package dev.velvevo.client.material;

import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Диалог ввода количества материала: число, стопки через суффикс {@code s}
 * и сумма частей через {@code +}.
 */
public class MaterialAmountDialog extends PanelScreen {

    private final Item item;
    private final IntConsumer onDone;
    /**
     * Raw field text; the responder keeps it in step with typing, and the quick-add buttons
     * replace it with a plain number and push it back into the field.
     */
    private String value;
    private Fields.Text field;

    public MaterialAmountDialog(Screen parent, Item item, int initial, IntConsumer onDone) {
        super(Component.translatable("velvevo.materials.amount_title"), parent, 340, 190);
        this.item = item;
        this.onDone = onDone;
        this.value = String.valueOf(initial);
    }

    /**
     * Multiplier for s-suffixed parts, so 2s+3 means 35 for an item that stacks to 16.
     */
    private int stack() {
        return new ItemStack(item).getMaxStackSize();
    }

    @Override protected void init() {
        super.init();
        field = new Fields.Text(font, px + 12, py + 76, 120, 20, value, 16)
                .hint(Component.translatable("velvevo.materials.amount_hint"));
        // Only digits, s or S, plus and spaces can be typed, up to 16 characters; the parser
        // strips spaces and lowercases, so 2S + 3 equals 2s+3, while text like s+ passes the
        // filter but fails parsing.
        field.setFilter(s -> s.matches("[0-9sS+ ]*"));
        field.setResponder(s -> value = s);
        addRenderableWidget(field);
        setFocused(field);
    }

    @Override protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        ItemStack stack = new ItemStack(item);
        Ui.inset(g, x, py + 30, w, 28, Ui.DEEP);
        Ui.item(g, stack, x + 16, py + 44, 18f);
        g.drawString(font, stack.getHoverName(), x + 34, py + 40, Ui.TEXT, false);
        label(g, Component.translatable("velvevo.materials.amount"), x, py + 64);

        // Предпросмотр разобранного количества или сообщение об ошибке.
        int parsed = AmountParser.parse(value, stack());
        // A result of -1 shows the invalid message in red; otherwise both forms appear, e.g. 325
        // with a stack of 64 previews as 325 and 5s+5.
        Component preview = parsed < 0 ? Component.translatable("velvevo.materials.amount_invalid")
                : Component.translatable("velvevo.materials.amount_preview",
                        parsed, AmountParser.describe(parsed, stack()));
        g.drawString(font, preview, x + 130, py + 82, parsed < 0 ? Ui.RED : Ui.TEXT_DIM, false);

        int bx = x;
        // The last increment is 64 whatever the stack size; the button after the loop adds one
        // real stack.
        int[] adds = {1, 10, 64};
        for (int add : adds) {
            Component text = Component.literal("+" + add);
            button(g, bx, py + 104, 36, 16, text, mx, my, Ui.Style.NEUTRAL, () -> {
                // Invalid text counts as zero, so +10 on it gives 10; the sum is clamped to the
                // parser's upper bound.
                int cur = Math.max(0, AmountParser.parse(value, stack()));
                value = String.valueOf(Math.min(AmountParser.MAX, cur + add));
                field.setValue(value);
            });
            bx += 40;
        }
        button(g, bx, py + 104, 70, 16, Component.translatable("velvevo.materials.add_stack"), mx, my,
                Ui.Style.NEUTRAL, () -> {
            int cur = Math.max(0, AmountParser.parse(value, stack()));
            value = String.valueOf(Math.min(AmountParser.MAX, cur + stack()));
            field.setValue(value);
        });

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> {
            int n = AmountParser.parse(value, stack());
            if (n < 0) {
                error(Component.translatable("velvevo.materials.amount_invalid"));
            } else {
                // The parent is shown again before the callback runs, so the callback sees it as
                // the current screen.
                minecraft.setScreen(parent);
                onDone.accept(n);
            }
        });
        // Cancel goes through onClose and never invokes the callback.
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }
}
