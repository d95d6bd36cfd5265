// Stand-in for Minecraft's net.minecraft.world.level.block.DragonEggBlock.
package net.minecraft.world.level.block;

public class DragonEggBlock {
}
