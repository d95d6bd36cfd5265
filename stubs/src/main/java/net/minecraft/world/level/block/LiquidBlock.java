// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock.
package net.minecraft.world.level.block;

public class LiquidBlock {
}
