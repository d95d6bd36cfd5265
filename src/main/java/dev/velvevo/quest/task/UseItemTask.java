/*
 * Use-item task pairing a single-item stack with a tag string and a count. matches() hands both to
 * ItemFilter to decide whether a used stack counts.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Use an item; stacks are matched through ItemFilter. */
public record UseItemTask(String id, ItemStack item, long count, String tag) implements Task {

    /**
     * The item field is required and read as a single item. A missing tag becomes the empty
     * string, and a count below 1 becomes 1.
     */
    public static final MapCodec<UseItemTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            ItemStack.SINGLE_ITEM_CODEC.fieldOf("item").forGetter(UseItemTask::item),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(UseItemTask::count),
            Codec.STRING.optionalFieldOf("tag", "").forGetter(UseItemTask::tag)
    ).apply(i, (id, item, count, tag) -> new UseItemTask(id.orElseGet(Ids::random), item, Math.max(1, count), tag)));

    @Override public Type type() { return Type.USE_ITEM; }
    @Override public long target() { return count; }

    /**
     * Delegates entirely to ItemFilter.matches with the stored stack and tag.
     */
    public boolean matches(ItemStack stack) { return ItemFilter.matches(stack, item, tag); }
}
