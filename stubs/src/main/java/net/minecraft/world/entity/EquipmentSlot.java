// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot.
package net.minecraft.world.entity;

public class EquipmentSlot {
    public static class Type {
    }
}
