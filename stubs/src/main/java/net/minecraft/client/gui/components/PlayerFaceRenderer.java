// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: draws a skin's face (draws nothing).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
    }
}
