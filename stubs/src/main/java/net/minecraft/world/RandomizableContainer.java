// Stand-in for Minecraft's net.minecraft.world.RandomizableContainer: a container that may still hold an unrolled loot table.
package net.minecraft.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jetbrains.annotations.Nullable;

public interface RandomizableContainer extends Container {
    @Nullable
    ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);

    default long getLootTableSeed() {
        return 0L;
    }
}
