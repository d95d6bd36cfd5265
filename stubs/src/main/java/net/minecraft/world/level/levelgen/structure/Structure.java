// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure type (its identity is its registry entry).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
