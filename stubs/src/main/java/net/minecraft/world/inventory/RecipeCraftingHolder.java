// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeCraftingHolder.
package net.minecraft.world.inventory;

public class RecipeCraftingHolder {
}
