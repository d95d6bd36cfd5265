// Stand-in for Minecraft's net.minecraft.world.level.block.DaylightDetectorBlock.
package net.minecraft.world.level.block;

public class DaylightDetectorBlock {
}
