// Stand-in for Minecraft's net.minecraft.world.SimpleMenuProvider.
package net.minecraft.world;

public class SimpleMenuProvider {
}
