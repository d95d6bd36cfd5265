/*
 * Declares a task with no world condition, only an id, so completion rests on player input alone.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Just player input — no world condition at all. */
public record CheckmarkTask(String id) implements Task {
    /**
     * When the data omits "id", a random one is generated, so each decode of that data yields a
     * different id.
     */
    public static final MapCodec<CheckmarkTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id()))
    ).apply(i, id -> new CheckmarkTask(id.orElseGet(Ids::random))));

    @Override public Type type() { return Type.CHECKMARK; }
}
