// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a damage kind (message id, exhaustion); data-driven registry entry.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
