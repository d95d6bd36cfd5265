// Stand-in for Minecraft's net.minecraft.client.model.HumanoidArmorModel.
package net.minecraft.client.model;

public class HumanoidArmorModel<T> {
}
