// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock {
}
