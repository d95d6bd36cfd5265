// Stand-in for Minecraft's net.minecraft.server.packs.PackType.
package net.minecraft.server.packs;

public class PackType {
}
