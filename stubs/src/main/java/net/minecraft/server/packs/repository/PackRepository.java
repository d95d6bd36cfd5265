// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository.
package net.minecraft.server.packs.repository;

public class PackRepository {
}
