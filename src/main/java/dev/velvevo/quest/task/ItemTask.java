/*
 * Declares a delivery task for an item. A stack counts when it passes ItemFilter's item-or-tag
 * check and also the durability, enchantment and name gate of ItemConditions. The target is the
 * count, and consume defaults to false. The shorter constructors fill in an empty tag and no
 * conditions.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Deliver an item or tag. Tag syntax like {@link ItemFilter}. */
public record ItemTask(String id, ItemStack item, long count, boolean consume, String tag,
                       ItemConditions conditions) implements Task {
    /**
     * count is raised to at least 1, and a missing conditions object decodes as
     * ItemConditions.NONE, which accepts every stack.
     */
    public static final MapCodec<ItemTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        ItemStack.SINGLE_ITEM_CODEC.fieldOf("item").forGetter(ItemTask::item),
        Codec.LONG.optionalFieldOf("count", 1L).forGetter(ItemTask::count),
        Codec.BOOL.optionalFieldOf("consume", false).forGetter(ItemTask::consume),
        Codec.STRING.optionalFieldOf("tag", "").forGetter(ItemTask::tag),
        ItemConditions.CODEC.optionalFieldOf("conditions", ItemConditions.NONE).forGetter(ItemTask::conditions)
    ).apply(i, (id, item, count, consume, tag, conditions) -> new ItemTask(id.orElseGet(Ids::random), item, Math.max(1, count), consume, tag, conditions)));

    /**
     * A null conditions is replaced by NONE, so matches can call it without a null check,
     * including through the shorter constructors.
     */
    public ItemTask {
        if (conditions == null) conditions = ItemConditions.NONE;
    }

    /** Without condition filters. */
    public ItemTask(String id, ItemStack item, long count, boolean consume, String tag) {
        this(id, item, count, consume, tag, ItemConditions.NONE);
    }

    /** Tag-less convenience constructor (exact-item match). */
    public ItemTask(String id, ItemStack item, long count, boolean consume) {
        this(id, item, count, consume, "");
    }

    @Override public Type type() { return Type.ITEM; }
    @Override public long target() { return count; }

    /**
     * The item filter runs first and short-circuits, so an empty stack fails there. With a tag set
     * the prototype is ignored, but the conditions still apply.
     */
    public boolean matches(ItemStack stack) {
        return ItemFilter.matches(stack, item, tag) && conditions.matches(stack);
    }
}
