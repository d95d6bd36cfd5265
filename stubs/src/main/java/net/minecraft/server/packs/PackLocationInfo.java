// Stand-in for Minecraft's net.minecraft.server.packs.PackLocationInfo.
package net.minecraft.server.packs;

public class PackLocationInfo {
}
