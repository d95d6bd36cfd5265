// Stand-in for Minecraft's net.minecraft.world.level.block.EndGatewayBlock.
package net.minecraft.world.level.block;

public class EndGatewayBlock {
}
