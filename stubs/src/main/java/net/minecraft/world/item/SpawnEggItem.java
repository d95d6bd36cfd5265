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

    @Nullable
    public EntityType<?> getType(ItemStack stack) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
    }
}
