// Stand-in for Minecraft's net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

public class DyeColor {
}
