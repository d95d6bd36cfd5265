// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem: a deferred item entry that is also an ItemLike.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceKey<Item> key) {
        super(key);
    }

    /** A handle on the item registered under {@code key}, without registering anything. */
    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation key) {
        return new DeferredItem<>(ResourceKey.create(Registries.ITEM, key));
    }

    @Override
    public Item asItem() {
        return get();
    }
}
