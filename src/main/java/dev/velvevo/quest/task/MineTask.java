package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * List of block ids sharing one combined count. A single legacy {@code block}
 * field is moved to the front of the list unless it is blank or already listed.
 */
public record MineTask(String id, java.util.List<String> blocks, long count) implements Task, BlockTask {

    public static final MapCodec<MineTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.optionalFieldOf("block").forGetter(t -> Optional.empty()),
            Codec.STRING.listOf().optionalFieldOf("blocks", java.util.List.of()).forGetter(MineTask::blocks),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(MineTask::count)
    ).apply(i, (id, legacy, blocks, c) -> {
        java.util.List<String> all = new java.util.ArrayList<>(blocks);
        // Inserting at index 0 puts the legacy block first; a duplicate is skipped, so block a
        // with blocks [a, b] stays [a, b].
        legacy.ifPresent(b -> { if (!b.isBlank() && !all.contains(b)) all.add(0, b); });
        return new MineTask(id.orElseGet(Ids::random), all, Math.max(1, c));
    }));

    /**
     * Immutable copy, so later changes to the caller's list don't reach the task; null elements
     * throw.
     */
    public MineTask { blocks = java.util.List.copyOf(blocks); }

    /** Convenience for a single-block task; a null or blank block gives an empty list. */
    public MineTask(String id, String block, long count) {
        this(id, (block == null || block.isBlank()) ? java.util.List.of() : java.util.List.of(block), count);
    }

    @Override public Type type() { return Type.MINE; }
    @Override public long target() { return count; }
}
