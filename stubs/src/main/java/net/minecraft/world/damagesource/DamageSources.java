// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Registry<DamageType> types;

    /**
     * The RegistryAccess argument is ignored: Minecraft takes damage types from that registry
     * access, while this stub always uses the global DAMAGE_TYPE registry.
     */
    public DamageSources(RegistryAccess registries) {
        this();
    }

    public DamageSources() {
        this.types = BuiltInRegistries.getOrCreate(Registries.DAMAGE_TYPE);
        DamageTypes.GENERIC.location(); // make sure the vanilla types are registered
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(types.getHolderOrThrow(key)); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(types.getHolderOrThrow(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(types.getHolderOrThrow(key), direct, causing);
    }

    /**
     * Each of these calls builds a new DamageSource; Minecraft's DamageSources creates the
     * argument-free sources once in its constructor and returns the same instances.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }

    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }

    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }

    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }

    public DamageSource lava() { return source(DamageTypes.LAVA); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource thrown(Entity projectile, @Nullable Entity thrower) {
        return source(DamageTypes.THROWN, projectile, thrower);
    }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public Holder<DamageType> holder(ResourceKey<DamageType> key) { return types.getHolderOrThrow(key); }
}
