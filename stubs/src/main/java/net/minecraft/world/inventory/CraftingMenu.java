// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
