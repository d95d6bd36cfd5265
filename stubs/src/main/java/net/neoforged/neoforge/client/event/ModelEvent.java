// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: model loading events (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    /** Extra standalone models to load. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final ModelManager modelManager;

        public RegisterAdditional(ModelManager modelManager) {
            this.modelManager = modelManager;
        }

        public void register(ModelResourceLocation model) {
            modelManager.additionalModels().add(model);
        }
    }
}
