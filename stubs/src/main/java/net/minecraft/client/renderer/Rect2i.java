// Stand-in for Minecraft's net.minecraft.client.renderer.Rect2i.
package net.minecraft.client.renderer;

public class Rect2i {
}
