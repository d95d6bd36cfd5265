// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class ServerLifecycleHooks {
    private static MinecraftServer current;

    /** The server between ServerStartingEvent and ServerStoppedEvent, else null. */
    public static MinecraftServer getCurrentServer() {
        return current;
    }

    /** Called once by NeoForge: follows the server start/stop events on the game bus. */
    public static void listen(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, (ServerStartingEvent e) -> current = e.getServer());
        bus.addListener(EventPriority.LOWEST, (ServerStoppedEvent e) -> current = null);
    }
}
