// Stand-in for Minecraft's net.minecraft.world.item.crafting.StonecutterRecipe.
package net.minecraft.world.item.crafting;

public class StonecutterRecipe {
}
