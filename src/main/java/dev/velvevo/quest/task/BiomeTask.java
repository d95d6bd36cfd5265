package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Be in a biome. */
public record BiomeTask(String id, String biome) implements Task {
    /**
     * Biome is a plain string, unlike the resource-location fields of other tasks, so any text
     * decodes without validation.
     */
    public static final MapCodec<BiomeTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.STRING.fieldOf("biome").forGetter(BiomeTask::biome)
    ).apply(i, (id, b) -> new BiomeTask(id.orElseGet(Ids::random), b)));

    @Override public Type type() { return Type.BIOME; }

    /** Whether a job using this task marks the target (not in the data: no). */
    public boolean marker() { return false; }

    /** Minimum blocks from the NPC for a job target (not in the data: 0 = any). */
    public int minDistance() { return 0; }
}
