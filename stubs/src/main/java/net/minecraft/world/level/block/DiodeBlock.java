// Stand-in for Minecraft's net.minecraft.world.level.block.DiodeBlock.
package net.minecraft.world.level.block;

public class DiodeBlock {
}
