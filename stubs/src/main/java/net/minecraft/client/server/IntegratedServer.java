// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer.
package net.minecraft.client.server;

public class IntegratedServer {
}
