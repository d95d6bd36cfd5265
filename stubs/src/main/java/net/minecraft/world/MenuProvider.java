// Stand-in for Minecraft's net.minecraft.world.MenuProvider.
package net.minecraft.world;

public class MenuProvider {
}
