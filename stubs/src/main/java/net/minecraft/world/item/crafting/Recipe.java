// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe.
package net.minecraft.world.item.crafting;

public class Recipe<T> {
}
