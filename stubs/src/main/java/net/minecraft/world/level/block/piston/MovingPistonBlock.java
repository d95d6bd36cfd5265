// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
