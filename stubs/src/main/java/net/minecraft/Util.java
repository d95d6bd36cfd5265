// Stand-in for Minecraft's net.minecraft.Util.
package net.minecraft;

public class Util {
}
