package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Enter Structure: a task naming a structure. */
public record StructureTask(String id, String structure) implements Task {

    /**
     * structure is required and kept as written. There is no count, so target() is the default of
     * 1.
     */
    public static final MapCodec<StructureTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.fieldOf("structure").forGetter(StructureTask::structure)
    ).apply(i, (id, s) -> new StructureTask(id.orElseGet(Ids::random), s)));

    @Override public Type type() { return Type.STRUCTURE; }

    /** Whether a job using this task marks the target (not in the data: no). */
    public boolean marker() { return false; }

    /** Minimum blocks from the NPC for a job target (not in the data: 0 = any). */
    public int minDistance() { return 0; }
}
