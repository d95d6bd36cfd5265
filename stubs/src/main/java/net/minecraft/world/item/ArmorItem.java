// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type {
    }
}
