/*
 * Place task whose decoded data is normalized: a missing id comes from Ids.random, a missing
 * blocks list becomes empty, and a count below 1 becomes 1. target() reports that count.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** List of block ids counted as one combined total. */
public record PlaceTask(String id, java.util.List<String> blocks, long count) implements Task, BlockTask {

    public static final MapCodec<PlaceTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.listOf().optionalFieldOf("blocks", java.util.List.of()).forGetter(PlaceTask::blocks),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(PlaceTask::count)
    ).apply(i, (id, blocks, c) -> new PlaceTask(id.orElseGet(Ids::random), blocks, Math.max(1, c))));

    /**
     * Stores an unmodifiable copy, so the list can't be changed through the record; List.copyOf
     * throws on a null list or null element.
     */
    public PlaceTask { blocks = java.util.List.copyOf(blocks); }

    @Override public Type type() { return Type.PLACE; }
    @Override public long target() { return count; }
}
