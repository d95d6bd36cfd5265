// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: the vanilla damage types, registered into the DAMAGE_TYPE registry.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor", "hotFloor");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall");
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown");
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve");
    public static final ResourceKey<DamageType> CACTUS = register("cactus", "cactus");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic");
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow");
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");

    /** Vanilla tag memberships the stand-in knows without a datapack. */
    private static final Set<String> BYPASSES_INVULNERABILITY = Set.of("minecraft:out_of_world", "minecraft:generic_kill");

    private static ResourceKey<DamageType> register(String id, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        Registry<DamageType> reg = BuiltInRegistries.getOrCreate(Registries.DAMAGE_TYPE);
        // Every type gets exhaustion 0.1 here, while Minecraft's vanilla values vary by type, with
        // fall and starve at 0, and also carry a scaling setting this stub lacks.
        if (!reg.containsKey(key)) reg.register(key, new DamageType(msgId, 0.1f));
        return key;
    }

    /**
     * This hard-coded fallback exists only in the stub; in Minecraft, tag membership comes only
     * from tag data.
     */
    static boolean builtinTag(Holder<DamageType> type, TagKey<DamageType> tag) {
        String id = type.unwrapKey().map(k -> k.location().toString()).orElse("");
        return tag.location().toString().equals("minecraft:bypasses_invulnerability") && BYPASSES_INVULNERABILITY.contains(id);
    }
}
