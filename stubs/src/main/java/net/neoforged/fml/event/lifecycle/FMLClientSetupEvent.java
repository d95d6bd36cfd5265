// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client setup on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Single-threaded host: the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
