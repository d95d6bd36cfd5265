// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot.
package net.minecraft.world.inventory;

public class ResultSlot {
}
