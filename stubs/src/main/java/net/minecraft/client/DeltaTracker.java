// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: frame timing; the stand-in host always renders whole ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** A tracker whose partial tick is always 1. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
