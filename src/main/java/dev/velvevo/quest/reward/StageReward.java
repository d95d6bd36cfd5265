/*
 * Describes a reward that names a stage, decoded from a map with a required stage string and an
 * optional id.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record StageReward(String id, String stage) implements Reward {
    /**
     * When the id key is absent, Ids.random supplies one; encoding writes the id back, so a
     * decoded and re-encoded reward keeps that generated id.
     */
    public static final MapCodec<StageReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("stage").forGetter(StageReward::stage)
    ).apply(i, (id, stage) -> new StageReward(id.orElseGet(Ids::random), stage)));

    @Override
    public Type type() { return Type.STAGE; }
}
