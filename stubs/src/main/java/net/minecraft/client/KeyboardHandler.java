// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: clipboard, held modifiers and the host's key/char input entry points.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";
    private int heldModifiers;
    private int eventModifiers = -1;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** GLFW modifier bits in effect (1 shift, 2 control, 4 alt): the current key event's, else the held ones. */
    public int modifiers() {
        return eventModifiers >= 0 ? eventModifiers : heldModifiers;
    }

    /** Host: hold modifier keys (GLFW bits) for the following mouse/key input; 0 releases them. */
    public void setHeldModifiers(int mods) {
        heldModifiers = mods;
    }

    /**
     * Host: a key goes down. With a screen open it goes to {@link Screen#keyPressed}; otherwise it
     * counts a click on the key mappings bound to it. Returns whether a screen handled it.
     */
    public boolean keyPress(int keyCode, int scanCode, int modifiers) {
        eventModifiers = modifiers | heldModifiers;
        try {
            InputConstants.Key key = InputConstants.getKey(keyCode, scanCode);
            Screen screen = minecraft.screen;
            if (screen != null) return screen.keyPressed(keyCode, scanCode, eventModifiers);
            if (keyCode == 292) minecraft.getDebugOverlay().toggleOverlay(); // F3
            KeyMapping.click(key, eventModifiers);
            KeyMapping.set(key, eventModifiers, true);
            return false;
        } finally {
            eventModifiers = -1;
        }
    }

    /** Host: a key goes up (releases the mappings bound to it). */
    public void keyRelease(int keyCode, int scanCode, int modifiers) {
        KeyMapping.set(InputConstants.getKey(keyCode, scanCode), modifiers, false);
    }

    /** Host: one typed character, sent to the open screen. */
    public boolean charTyped(char c, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen == null) return false;
        eventModifiers = modifiers | heldModifiers;
        try {
            return screen.charTyped(c, eventModifiers);
        } finally {
            eventModifiers = -1;
        }
    }

    /** Host: types every character of {@code text} into the open screen. */
    public void type(String text) {
        for (char c : text.toCharArray()) charTyped(c, 0);
    }
}
