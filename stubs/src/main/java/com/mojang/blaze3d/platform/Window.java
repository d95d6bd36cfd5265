// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a virtual 1920x1080 window; GUI scale 4 gives 480x270.
package com.mojang.blaze3d.platform;

public class Window {
    private int screenWidth = 1920;
    private int screenHeight = 1080;
    private int guiScale = 4;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** Host hook: resize the virtual window (screen pixels). */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** The largest scale (at most {@code requested}, 0 = no limit) that keeps the GUI at least 320x240. */
    public int calculateScale(int requested, boolean forceUnicode) {
        int scale = 1;
        while (scale != requested && scale < screenWidth && scale < screenHeight
                && screenWidth / (scale + 1) >= 320 && screenHeight / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int scale) {
        guiScale = Math.max(1, scale);
    }

    public int getGuiScaledWidth() {
        int w = screenWidth / guiScale;
        return screenWidth % guiScale != 0 ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = screenHeight / guiScale;
        return screenHeight % guiScale != 0 ? h + 1 : h;
    }
}
