// Stand-in for Minecraft's net.minecraft.world.item.component.BundleContents.
package net.minecraft.world.item.component;

public class BundleContents {
}
