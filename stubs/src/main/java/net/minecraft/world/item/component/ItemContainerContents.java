// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: the slots of a container item (e.g. a shulker box).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private record Slot(int index, ItemStack item) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 255).fieldOf("slot").forGetter(Slot::index),
                ItemStack.CODEC.fieldOf("item").forGetter(Slot::item)
        ).apply(i, Slot::new));
    }

    /** [{"slot": 0, "item": {...}}, ...] */
    public static final Codec<ItemContainerContents> CODEC = Slot.CODEC.listOf().xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.map(ItemContainerContents::new, c -> c.items);

    private final List<ItemStack> items;

    /**
     * Checks no 256-slot limit, unlike Minecraft's, which throws for a longer list.
     */
    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size() - 1;
        while (last >= 0 && items.get(last).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i <= last; i++) copy.add(items.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(copy);
    }

    private static ItemContainerContents fromSlots(List<Slot> slots) {
        int size = slots.stream().mapToInt(Slot::index).max().orElse(-1) + 1;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        for (Slot s : slots) items.set(s.index(), s.item());
        return fromItems(items);
    }

    private List<Slot> asSlots() {
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) out.add(new Slot(i, items.get(i)));
        return out;
    }

    /** Copies of all slots, empty ones included. */
    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) + s.getCount();
        return h;
    }
}
