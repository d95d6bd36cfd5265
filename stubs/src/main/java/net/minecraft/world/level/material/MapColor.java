// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
    public static class Brightness {
    }
}
