// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: the view volume (everything counts as visible).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
