// Stand-in for Minecraft's net.minecraft.server.packs.repository.KnownPack: identity of a pack known to both sides.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
