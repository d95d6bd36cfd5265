// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem.
package net.minecraft.world.item;

public class PickaxeItem {
}
