// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock.
package net.minecraft.world.level.block;

public class EntityBlock {
}
