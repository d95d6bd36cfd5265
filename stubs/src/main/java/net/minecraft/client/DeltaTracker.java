// Stand-in for Minecraft's net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public class DeltaTracker {
}
