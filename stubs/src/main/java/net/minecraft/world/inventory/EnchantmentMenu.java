// Stand-in for Minecraft's net.minecraft.world.inventory.EnchantmentMenu.
package net.minecraft.world.inventory;

public class EnchantmentMenu {
}
