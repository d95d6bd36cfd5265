// Stand-in for Minecraft's net.minecraft.world.entity.npc.Npc: marker for villager-like mobs.
package net.minecraft.world.entity.npc;

public interface Npc {
}
