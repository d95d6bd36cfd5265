// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmokingRecipe.
package net.minecraft.world.item.crafting;

public class SmokingRecipe {
}
