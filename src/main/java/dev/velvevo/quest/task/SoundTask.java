/*
 * Sound task holding a sound string and a count; target() reports the count.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Listen to Sound: hear a sound at least {@code count} times. */
public record SoundTask(String id, String sound, long count) implements Task {

    /**
     * The sound field is required, so data without it fails to decode. Count defaults to 1, and
     * values below 1 are raised to 1.
     */
    public static final MapCodec<SoundTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.fieldOf("sound").forGetter(SoundTask::sound),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(SoundTask::count)
    ).apply(i, (id, sound, count) -> new SoundTask(id.orElseGet(Ids::random), sound, Math.max(1, count))));

    @Override public Type type() { return Type.SOUND; }
    @Override public long target() { return count; }
}
