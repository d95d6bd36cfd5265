// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity.
package net.minecraft.world.level.block.entity;

public class SkullBlockEntity {
}
