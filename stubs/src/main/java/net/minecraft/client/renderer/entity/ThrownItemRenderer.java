// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ThrownItemRenderer.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
