// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock.
package net.minecraft.world.level.block;

public class SlabBlock {
}
