// Stand-in for Cobblemon's com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget: a GUI box showing a Pokemon model (draws nothing here).
package com.cobblemon.mod.common.client.gui.summary.widgets;

import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import net.minecraft.client.gui.GuiGraphics;

public class ModelWidget {
    private final RenderablePokemon pokemon;
    private int x;
    private int y;
    private float rotationY;

    /**
     * Width, height, base scale, Y offset, cry-on-click, cursor following and X rotation are
     * dropped here, while Cobblemon's widget uses them to size and draw the model.
     */
    public ModelWidget(int x, int y, int width, int height, RenderablePokemon pokemon, float baseScale, float rotationY,
                       double offsetY, boolean playCryOnClick, boolean shouldFollowCursor, int rotationX) {
        this.x = x;
        this.y = y;
        this.pokemon = pokemon;
        this.rotationY = rotationY;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setRotationY(float rotationY) {
        this.rotationY = rotationY;
    }

    /** Rendering draws nothing. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
