// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
