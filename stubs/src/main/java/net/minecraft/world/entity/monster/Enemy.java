// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: marker for hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
