// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: a typed slot id in an entity's synced data.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
