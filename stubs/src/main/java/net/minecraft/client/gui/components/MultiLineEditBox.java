// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a wrapped, scrollable multi-line text area with key/char input.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Text is kept in one string, with cursor and selectStart as character offsets. Unlike Minecraft's
 * box, a mouse click does not place the cursor, no cursor or selection is drawn, and scrolling
 * never follows the cursor.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private int selectStart;
    private double scrollAmount;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectStart = cursor;
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    private void insert(String text) {
        int a = Math.min(cursor, selectStart), b = Math.max(cursor, selectStart);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || (c >= ' ' && c != 127 && c != '\u00a7')) clean.append(c);
        int room = characterLimit - (value.length() - (b - a));
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = new StringBuilder(value).replace(a, b, add).toString();
        cursor = a + add.length();
        selectStart = cursor;
        valueListener.accept(value);
    }

    private void delete(int dir) {
        if (cursor != selectStart) {
            insert("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursor + dir));
        if (target == cursor) return;
        int a = Math.min(cursor, target), b = Math.max(cursor, target);
        value = new StringBuilder(value).delete(a, b).toString();
        cursor = a;
        selectStart = cursor;
        valueListener.accept(value);
    }

    private int lineStart(int pos) {
        return value.lastIndexOf('\n', pos - 1) + 1;
    }

    private int lineEnd(int pos) {
        int e = value.indexOf('\n', pos);
        return e < 0 ? value.length() : e;
    }

    private void moveTo(int pos, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        if (!select) selectStart = cursor;
    }

    private void moveLine(int dir, boolean select) {
        int col = cursor - lineStart(cursor);
        if (dir < 0) {
            int start = lineStart(cursor);
            if (start == 0) {
                moveTo(0, select);
                return;
            }
            int prevStart = lineStart(start - 1);
            moveTo(Math.min(prevStart + col, start - 1), select);
        } else {
            int end = lineEnd(cursor);
            if (end >= value.length()) {
                moveTo(value.length(), select);
                return;
            }
            moveTo(Math.min(end + 1 + col, lineEnd(end + 1)), select);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        boolean ctrl = (modifiers & 2) != 0, shift = (modifiers & 1) != 0;
        var keyboard = Minecraft.getInstance().keyboardHandler;
        int a = Math.min(cursor, selectStart), b = Math.max(cursor, selectStart);
        if (ctrl && keyCode == 65) {
            selectStart = 0;
            cursor = value.length();
            return true;
        }
        if (ctrl && keyCode == 67) {
            keyboard.setClipboard(value.substring(a, b));
            return true;
        }
        if (ctrl && keyCode == 86) {
            insert(keyboard.getClipboard());
            return true;
        }
        if (ctrl && keyCode == 88) {
            keyboard.setClipboard(value.substring(a, b));
            insert("");
            return true;
        }
        switch (keyCode) {
            case 257, 335 -> insert("\n");
            case 259 -> delete(-1);
            case 261 -> delete(1);
            // Ctrl is ignored here, so Ctrl+Left or Ctrl+Right moves one character, where
            // Minecraft's box jumps by word.
            case 262 -> moveTo(cursor + 1, shift);
            case 263 -> moveTo(cursor - 1, shift);
            case 264 -> moveLine(1, shift);
            case 265 -> moveLine(-1, shift);
            case 268 -> moveTo(ctrl ? 0 : lineStart(cursor), shift);
            case 269 -> moveTo(ctrl ? value.length() : lineEnd(cursor), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insert(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        int max = Math.max(0, lines().size() * font.lineHeight - (height - 2 * PADDING));
        scrollAmount = Math.max(0, Math.min(max, scrollAmount - scrollY * font.lineHeight / 2.0));
        return true;
    }

    private List<String> lines() {
        return font.wrapPlain(value, width - 2 * PADDING);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBorder(graphics, getX(), getY(), width, height);
        int x = getX() + PADDING, top = getY() + PADDING, bottom = getY() + height - PADDING;
        if (value.isEmpty() && !isFocused()) {
            for (String line : font.wrapPlain(placeholder.getString(), width - 2 * PADDING)) {
                if (top + font.lineHeight > bottom) break;
                graphics.drawString(font, line, x, top, 0xCCCCCCCC, false);
                top += font.lineHeight;
            }
            return;
        }
        int y = top - (int) scrollAmount;
        for (String line : lines()) {
            if (y >= top - 1 && y + font.lineHeight <= bottom + 1 && !line.isEmpty())
                graphics.drawString(font, line, x, y, 0xFFE0E0E0, false);
            y += font.lineHeight;
        }
    }

    /**
     * This is empty in this stub, so no border or background is drawn.
     */
    protected void renderBorder(GuiGraphics graphics, int x, int y, int width, int height) {
    }
}
