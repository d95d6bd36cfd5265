/*
 * Declares a task requiring a potion effect, named by string, at a minimum level and held for a
 * number of seconds. inRow marks whether the seconds must be consecutive, and target reports the
 * seconds.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Maintain a potion effect (≥ level) for N seconds, optionally in a row. */
public record EffectTask(String id, String effect, int level, int seconds,
                         boolean inRow) implements Task {
    /**
     * Out-of-range values are not clamped here: a level outside 1..255 or seconds outside 1..86400
     * make decoding fail with an error.
     */
    public static final MapCodec<EffectTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.STRING.fieldOf("effect").forGetter(EffectTask::effect),
        Codec.intRange(1, 255).optionalFieldOf("level", 1).forGetter(EffectTask::level),
        Codec.intRange(1, 86400).optionalFieldOf("seconds", 1).forGetter(EffectTask::seconds),
        Codec.BOOL.optionalFieldOf("in_row", false).forGetter(EffectTask::inRow)
    ).apply(i, (id, effect, level, seconds, inRow) -> new EffectTask(id.orElseGet(Ids::random), effect, level, seconds, inRow)));

    @Override public Type type() { return Type.EFFECT; }
    @Override public long target() { return seconds; }
}
