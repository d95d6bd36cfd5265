// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient.
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static class TagValue {
    }
}
