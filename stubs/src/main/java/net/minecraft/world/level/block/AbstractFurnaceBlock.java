// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock {
}
