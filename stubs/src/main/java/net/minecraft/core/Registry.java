// Stand-in for Minecraft's net.minecraft.core.Registry.
package net.minecraft.core;

public class Registry<T> {
}
