// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter.
package net.minecraft.nbt;

public class NbtAccounter {
}
