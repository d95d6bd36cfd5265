// Stand-in for Minecraft's net.minecraft.world.InteractionHand.
package net.minecraft.world;

public class InteractionHand {
}
