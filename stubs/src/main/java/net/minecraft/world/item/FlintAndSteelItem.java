// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem.
package net.minecraft.world.item;

public class FlintAndSteelItem {
}
