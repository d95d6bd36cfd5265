// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock.
package net.minecraft.world.level.block;

public class EndPortalBlock {
}
