// Stand-in for Minecraft's net.minecraft.world.item.crafting.BlastingRecipe.
package net.minecraft.world.item.crafting;

public class BlastingRecipe {
}
