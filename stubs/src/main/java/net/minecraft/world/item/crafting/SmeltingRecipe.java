// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
}
