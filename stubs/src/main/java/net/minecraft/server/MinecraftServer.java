// Stand-in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
}
