// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock.
package net.minecraft.world.level.block;

public class NetherPortalBlock {
}
