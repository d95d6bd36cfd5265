// Stand-in for Minecraft's net.minecraft.stats.StatType.
package net.minecraft.stats;

public class StatType<T> {
}
