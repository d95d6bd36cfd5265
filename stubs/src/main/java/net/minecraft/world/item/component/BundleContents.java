// Stand-in for Minecraft's net.minecraft.world.item.component.BundleContents: the stacks inside a bundle.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps no weight, unlike Minecraft's, which also stores how full the bundle is as a fraction.
 */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStack.CODEC.listOf().xmap(BundleContents::new, b -> b.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, BundleContents> STREAM_CODEC =
            ItemStack.LIST_STREAM_CODEC.map(BundleContents::new, b -> b.items);

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    /** Copies of the stacks inside. */
    public Iterable<ItemStack> items() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : items) out.add(s.copy());
        return out;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleContents b) || b.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), b.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) + s.getCount();
        return h;
    }
}
