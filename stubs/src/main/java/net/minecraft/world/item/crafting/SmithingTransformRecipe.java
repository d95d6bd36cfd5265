// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmithingTransformRecipe.
package net.minecraft.world.item.crafting;

public class SmithingTransformRecipe {
}
