// Stand-in for Minecraft's net.minecraft.world.ItemInteractionResult.
package net.minecraft.world;

public class ItemInteractionResult {
}
