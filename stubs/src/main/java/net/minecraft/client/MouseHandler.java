// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer position and the host's mouse input entry points (GUI coordinates).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Pointer x in window pixels. */
    public double xpos() {
        return xpos;
    }

    /** Pointer y in window pixels. */
    public double ypos() {
        return ypos;
    }

    private double scale() {
        return (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
    }

    /** Pointer x in GUI coordinates. */
    public double guiX() {
        return xpos / scale();
    }

    /** Pointer y in GUI coordinates. */
    public double guiY() {
        return ypos / scale();
    }

    /** Host: moves the pointer to GUI coordinates; drags the open screen when {@code dragButton >= 0}. */
    public void moveTo(double guiX, double guiY, int dragButton) {
        double dx = guiX - guiX(), dy = guiY - guiY();
        xpos = guiX * scale();
        ypos = guiY * scale();
        Screen screen = minecraft.screen;
        if (screen != null && dragButton >= 0) screen.mouseDragged(guiX, guiY, dragButton, dx, dy);
    }

    public void moveTo(double guiX, double guiY) {
        moveTo(guiX, guiY, -1);
    }

    /** Host: a button goes down at the pointer. Without a screen it clicks the key mappings bound to the button. */
    public boolean press(int button) {
        Screen screen = minecraft.screen;
        if (screen != null) return screen.mouseClicked(guiX(), guiY(), button);
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        int mods = minecraft.keyboardHandler.modifiers();
        KeyMapping.click(key, mods);
        KeyMapping.set(key, mods, true);
        return false;
    }

    /** Host: a button goes up at the pointer. */
    public boolean release(int button) {
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), 0, false);
        Screen screen = minecraft.screen;
        return screen != null && screen.mouseReleased(guiX(), guiY(), button);
    }

    /** Host: move, press and release — a full click at GUI coordinates. Returns whether the press was handled. */
    public boolean click(double guiX, double guiY, int button) {
        moveTo(guiX, guiY);
        boolean handled = press(button);
        release(button);
        return handled;
    }

    /** Host: wheel turn at the pointer (positive = up). */
    public boolean scroll(double amount) {
        Screen screen = minecraft.screen;
        return screen != null && screen.mouseScrolled(guiX(), guiY(), 0, amount);
    }
}
