// Stand-in for Minecraft's net.minecraft.world.level.block.CaveVines.
package net.minecraft.world.level.block;

public class CaveVines {
}
