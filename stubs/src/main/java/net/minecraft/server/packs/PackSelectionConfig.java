// Stand-in for Minecraft's net.minecraft.server.packs.PackSelectionConfig.
package net.minecraft.server.packs;

public class PackSelectionConfig {
}
