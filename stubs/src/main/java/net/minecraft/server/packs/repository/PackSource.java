// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource.
package net.minecraft.server.packs.repository;

public class PackSource {
}
