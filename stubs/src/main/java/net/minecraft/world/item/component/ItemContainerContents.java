// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
