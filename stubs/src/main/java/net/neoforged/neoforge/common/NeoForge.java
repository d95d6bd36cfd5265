// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class NeoForge {
    /** The game event bus; the host and the stand-ins post game events here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        ServerLifecycleHooks.listen(EVENT_BUS);
    }
}
