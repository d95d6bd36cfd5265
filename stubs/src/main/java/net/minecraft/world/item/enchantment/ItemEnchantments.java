// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
    public static class Mutable {
    }
}
