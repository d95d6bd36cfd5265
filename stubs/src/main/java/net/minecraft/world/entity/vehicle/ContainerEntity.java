// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity.
package net.minecraft.world.entity.vehicle;

public class ContainerEntity {
}
