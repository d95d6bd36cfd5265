package dev.velvevo.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/**
 * Themed text fields: instead of vanilla's EditBox frame they draw one dark well and a
 * one-pixel accent underline on focus.
 */
public final class Fields {
    private Fields() {}

    /** Single-line text well. */
    public static class Text extends EditBox {
        /**
         * The well's bounds. The EditBox itself sits 5 px inside horizontally and is 9 px tall.
         */
        private int ox, oy;
        private final int ow, oh;

        public Text(Font font, int x, int y, int w, int h, String value, int maxLength) {
            // vertically centre the text inside the well
            super(font, x + 5, y + (h - 8) / 2, w - 10, 9, Component.empty());
            ox = x; oy = y; ow = w; oh = h;
            setBordered(false);          // no vanilla inset frame
            setMaxLength(maxLength);
            setValue(value);
            setTextColor(Ui.TEXT);
        }

        public Text hint(Component hint) {
            // The mask drops alpha, since withColor takes RGB only.
            setHint(hint.copy().withStyle(s -> s.withColor(Ui.TEXT_MUTED & 0xFFFFFF)));
            return this;
        }

        /** Moves the field and its well to a new origin. */
        public void moveTo(int x, int y) {
            ox = x; oy = y;
            setX(x + 5);
            // Same centring as the constructor. Width and height are unchanged.
            setY(y + (oh - 8) / 2);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            if (!isVisible()) return;
            Ui.inset(g, ox, oy, ow, oh, Ui.DEEPER);
            if (isFocused()) Ui.fill(g, ox + 1, oy + oh - 2, ow - 2, 1, Ui.ACCENT);
            else if (isMouseOver(mx, my)) Ui.fill(g, ox + 1, oy + oh - 2, ow - 2, 1, 0xFF2E3A58);
            super.renderWidget(g, mx, my, pt);
        }

        @Override
        public boolean isMouseOver(double mx, double my) {
            return visible && mx >= ox && mx < ox + ow && my >= oy && my < oy + oh;
        }

        @Override
        protected boolean clicked(double mx, double my) {
            // Overridden so clicks in the well's padding also focus the field.
            return active && isMouseOver(mx, my);
        }
    }

    /** Multi-line text area — same well + focus line, vanilla's wrapping/scrolling intact. */
    public static class Area extends MultiLineEditBox {
        public Area(Font font, int x, int y, int w, int h, Component placeholder, String value) {
            super(font, x, y, w, h, placeholder, Component.empty());
            setValue(value);
        }

        @Override
        protected void renderBorder(GuiGraphics g, int x, int y, int w, int h) {
            // Replaces vanilla's frame. Vanilla wrapping and scrolling are untouched.
            Ui.inset(g, x, y, w, h, Ui.DEEPER);
            if (isFocused()) Ui.fill(g, x + 1, y + h - 2, w - 2, 1, Ui.ACCENT);
        }
    }
}
