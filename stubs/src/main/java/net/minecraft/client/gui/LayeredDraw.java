// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: an ordered list of HUD layers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // No z step between layers here; Minecraft adds 200 after each.
        for (Layer layer : layers) {
            graphics.pose().pushPose();
            layer.render(graphics, deltaTracker);
            graphics.pose().popPose();
        }
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
