// Stand-in for Minecraft's net.minecraft.core.NonNullList.
package net.minecraft.core;

public class NonNullList<T> {
}
