// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot.
package net.minecraft.world.inventory;

public class DataSlot {
}
