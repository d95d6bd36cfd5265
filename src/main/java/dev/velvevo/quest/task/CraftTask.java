/*
 * Declares a task counted by crafting. A crafted stack counts when it is the same item as the
 * prototype or, with a tag set, belongs to that item tag. The target is the craft count.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Craft an item or tag. Tag syntax like {@link ItemTask#tag}. */
public record CraftTask(String id, ItemStack item, long count, String tag) implements Task {
    /**
     * count defaults to 1 and anything below 1 is raised to 1; "item" stays required even when a
     * tag replaces it for matching.
     */
    public static final MapCodec<CraftTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        ItemStack.SINGLE_ITEM_CODEC.fieldOf("item").forGetter(CraftTask::item),
        Codec.LONG.optionalFieldOf("count", 1L).forGetter(CraftTask::count),
        Codec.STRING.optionalFieldOf("tag", "").forGetter(CraftTask::tag)
    ).apply(i, (id, item, count, tag) -> new CraftTask(id.orElseGet(Ids::random), item, Math.max(1, count), tag)));

    @Override public Type type() { return Type.CRAFT; }
    @Override public long target() { return count; }

    /**
     * Delegates to ItemFilter, so an empty stack never matches and a non-empty tag makes the item
     * prototype irrelevant.
     */
    public boolean matches(ItemStack stack) {
        return ItemFilter.matches(stack, item, tag);
    }
}
