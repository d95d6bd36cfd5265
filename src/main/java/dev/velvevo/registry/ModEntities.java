/*
 * Declares one deferred register for entity types in the "velvevo" namespace and puts two types on
 * it, each built by a supplier only when the register fires. Other code reaches the types through
 * the two holders, which are bound only after that registration has run.
 */
package dev.velvevo.registry;

import dev.velvevo.content.ThrownContent;
import dev.velvevo.npc.NpcEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers Velvevo entity types: the NPC and the thrown custom-content projectile. */
public final class ModEntities {

    /**
     * Nothing here is registered until this register is added to the mod event bus, which is done
     * elsewhere.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "velvevo");

    /** Player-sized; its attributes come from Velvevo's EntityAttributeCreationEvent listener. */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> NPC = ENTITIES.register("npc",
            () -> EntityType.Builder.<NpcEntity>of(NpcEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f).build("npc"));

    /**
     * A quarter-block cube hitbox; the MISC category keeps it out of mob spawning.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownContent>> THROWN_ITEM = ENTITIES.register("thrown_item",
            () -> EntityType.Builder.<ThrownContent>of(ThrownContent::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).build("thrown_item"));

    /**
     * No instances; the class only carries the static register and holders.
     */
    private ModEntities() {}
}
