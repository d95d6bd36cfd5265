// Stand-in for Minecraft's net.minecraft.world.level.block.BellBlock.
package net.minecraft.world.level.block;

public class BellBlock {
}
