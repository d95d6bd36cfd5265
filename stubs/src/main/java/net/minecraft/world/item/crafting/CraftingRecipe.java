// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe {
}
