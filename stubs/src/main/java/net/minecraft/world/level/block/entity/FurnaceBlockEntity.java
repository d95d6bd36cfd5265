// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FurnaceBlockEntity.
package net.minecraft.world.level.block.entity;

public class FurnaceBlockEntity {
}
