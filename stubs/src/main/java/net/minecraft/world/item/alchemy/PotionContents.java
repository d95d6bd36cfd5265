// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
