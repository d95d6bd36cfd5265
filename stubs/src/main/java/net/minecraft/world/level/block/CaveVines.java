// Stand-in for Minecraft's net.minecraft.world.level.block.CaveVines: marker interface of cave vine blocks.
package net.minecraft.world.level.block;

public interface CaveVines {
}
