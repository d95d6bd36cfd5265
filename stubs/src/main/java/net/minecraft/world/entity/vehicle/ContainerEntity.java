// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.ContainerEntity: an entity with a container and an optional loot table.
package net.minecraft.world.entity.vehicle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jetbrains.annotations.Nullable;

public interface ContainerEntity {
    @Nullable
    ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);
}
