/*
 * Stage task holding only an id and a required stage name; it keeps the interface's default target
 * of 1.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Unlock Stage: a task tied to the named stage. */
public record StageTask(String id, String stage) implements Task {

    /**
     * Decoding fails when stage is missing; a missing id is generated and is always written back
     * on encode.
     */
    public static final MapCodec<StageTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.fieldOf("stage").forGetter(StageTask::stage)
    ).apply(i, (id, stage) -> new StageTask(id.orElseGet(Ids::random), stage)));

    @Override public Type type() { return Type.STAGE; }
}
