// Stand-in for Minecraft's net.minecraft.world.RandomizableContainer.
package net.minecraft.world;

public class RandomizableContainer {
}
