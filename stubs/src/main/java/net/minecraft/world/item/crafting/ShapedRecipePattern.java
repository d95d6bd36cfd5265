// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern.
package net.minecraft.world.item.crafting;

public class ShapedRecipePattern {
}
