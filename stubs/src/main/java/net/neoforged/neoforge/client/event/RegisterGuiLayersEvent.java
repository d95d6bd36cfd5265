// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: mod-bus event that adds HUD layers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final LayeredDraw layers;

    public RegisterGuiLayersEvent(LayeredDraw layers) {
        this.layers = layers;
    }

    /**
     * The id is ignored here, though NeoForge keys each layer by it.
     */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(layer);
    }
}
