// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory.
package net.minecraft.world.item.crafting;

public class CraftingBookCategory {
}
