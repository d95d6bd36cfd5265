// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}
