// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock.
package net.minecraft.world.level.block;

public class LeverBlock {
}
