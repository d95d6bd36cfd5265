// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColor: tint of an item stack per tint index.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
