/*
 * Experience-level task whose target() is the stored level widened to long.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Character Level: reach {@code level} experience levels (at least 1). */
public record XpLevelTask(String id, int level) implements Task {

    /**
     * Decoding fails without level; a decoded level of 0 or -2 is stored as 1, and the id is
     * generated when absent.
     */
    public static final MapCodec<XpLevelTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.INT.fieldOf("level").forGetter(XpLevelTask::level)
    ).apply(i, (id, level) -> new XpLevelTask(id.orElseGet(Ids::random), Math.max(1, level))));

    @Override public Type type() { return Type.XP_LEVEL; }
    @Override public long target() { return level; }
}
