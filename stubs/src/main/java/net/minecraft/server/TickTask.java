// Stand-in for Minecraft's net.minecraft.server.TickTask.
package net.minecraft.server;

public class TickTask {
}
