// Stand-in for Minecraft's net.minecraft.world.item.crafting.CampfireCookingRecipe.
package net.minecraft.world.item.crafting;

public class CampfireCookingRecipe {
}
