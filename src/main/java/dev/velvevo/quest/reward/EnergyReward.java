/*
 * Describes a reward of an energy amount, decoded from a map whose fields are all optional.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record EnergyReward(String id, long amount) implements Reward {
    /**
     * Amount defaults to 10,000 and is raised to at least 1, so a stored 0 decodes as 1; a missing
     * id is drawn from Ids.random.
     */
    public static final MapCodec<EnergyReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.LONG.optionalFieldOf("amount", 10_000L).forGetter(EnergyReward::amount)
    ).apply(i, (id, a) -> new EnergyReward(id.orElseGet(Ids::random), Math.max(1L, a))));

    @Override
    public Type type() { return Type.ENERGY; }
}
