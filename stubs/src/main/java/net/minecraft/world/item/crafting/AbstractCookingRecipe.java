// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe {
}
