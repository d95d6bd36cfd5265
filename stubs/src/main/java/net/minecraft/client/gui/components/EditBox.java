// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a single-line text field with cursor, selection, filter, responder and key/char input.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int a = Math.min(cursorPos, highlightPos), b = Math.max(cursorPos, highlightPos);
        return value.substring(a, b);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Replaces the selection (or inserts at the cursor) with {@code text}, within the length limit and filter. */
    public void insertText(String text) {
        int a = Math.min(cursorPos, highlightPos), b = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (b - a);
        String clean = filterText(text);
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        String next = new StringBuilder(value).replace(a, b, clean).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(a + clean.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) sb.append(c);
        return sb.toString();
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int a = Math.min(cursorPos, target), b = Math.max(cursorPos, target);
        if (a == b) return;
        String next = new StringBuilder(value).delete(a, b).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(a, false);
        onValueChange(value);
    }

    /** Position of the word boundary {@code dir} words away (negative = left). */
    private int wordPos(int dir) {
        int i = cursorPos;
        if (dir < 0) {
            while (i > 0 && value.charAt(i - 1) == ' ') i--;
            while (i > 0 && value.charAt(i - 1) != ' ') i--;
        } else {
            while (i < value.length() && value.charAt(i) != ' ') i++;
            while (i < value.length() && value.charAt(i) == ' ') i++;
        }
        return i;
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    /** Keeps {@code pos} inside the visible slice of the text. */
    private void scrollTo(int pos) {
        if (displayPos > value.length()) displayPos = value.length();
        int inner = getInnerWidth();
        if (pos < displayPos) displayPos = pos;
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) displayPos++;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean ctrl = (modifiers & 2) != 0, shift = (modifiers & 1) != 0;
        if (ctrl && !shift && keyCode == 65) { // select all
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (ctrl && !shift && keyCode == 67) { // copy
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (ctrl && !shift && keyCode == 86) { // paste
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (ctrl && !shift && keyCode == 88) { // cut
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        switch (keyCode) {
            // Single steps here move or delete one char, so they can stop inside a surrogate pair;
            // Minecraft steps by code points for backspace, delete and the arrows.
            case 259 -> deleteChars(ctrl ? wordPos(-1) - cursorPos : -1);
            case 261 -> deleteChars(ctrl ? wordPos(1) - cursorPos : 1);
            case 262 -> moveCursorTo(ctrl ? wordPos(1) : cursorPos + 1, shift);
            case 263 -> moveCursorTo(ctrl ? wordPos(-1) : cursorPos - 1, shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (allowed(codePoint)) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int rel = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, rel).length(), Screen.hasShiftDown());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        // Only the visible text and the hint are drawn; Minecraft also draws the bordered
        // background, the blinking cursor, the selection highlight and any suggestion.
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) graphics.drawString(font, shown, tx, ty, editable ? textColor : 0x707070, true);
        if (hint != null && value.isEmpty() && !isFocused()) graphics.drawString(font, hint, tx, ty, textColor, true);
    }
}
