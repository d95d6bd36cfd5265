// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
