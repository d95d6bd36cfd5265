// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
