// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: the spawn egg of one entity type (looked up by type).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public class SpawnEggItem extends Item {
    /** Entity type id -> its egg. */
    private static final Map<ResourceLocation, SpawnEggItem> BY_ID = new LinkedHashMap<>();

    private final ResourceLocation entityId;

    /** An egg for the entity type with this id (resolved when asked, so the type may register later). */
    public SpawnEggItem(ResourceLocation entityId, Properties properties) {
        super(properties);
        this.entityId = entityId;
        BY_ID.put(entityId, this);
    }

    @Nullable
    public static SpawnEggItem byId(@Nullable EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id == null ? null : BY_ID.get(id);
    }

    /** Used on a block: the entity spawns on the clicked face (SPAWN_EGG), one egg is used up. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        EntityType<?> type = getType(context.getItemInHand());
        if (type == null) return net.minecraft.world.InteractionResult.PASS;
        if (type.spawn(level, context.getClickedPos().relative(context.getClickedFace()),
                net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) != null) context.getItemInHand().shrink(1);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Nullable
    public EntityType<?> getType(ItemStack stack) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
    }
}
