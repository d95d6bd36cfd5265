// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
