// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder.
package net.minecraft.world.item.crafting;

public interface RecipeHolder<T> {
}
