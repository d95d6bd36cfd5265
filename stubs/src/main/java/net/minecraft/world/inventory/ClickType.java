// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType.
package net.minecraft.world.inventory;

public class ClickType {
}
