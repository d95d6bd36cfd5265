/*
 * Describes a reward of claim and force-load counts, decoded from a map whose fields are all
 * optional.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record TerritoryReward(String id, int claims, int forceLoads) implements Reward {
    /**
     * Both counts default to 0 and, unlike the clamped amounts in other rewards here, are not
     * clamped, so negative values pass through; the key force_loads maps to forceLoads.
     */
    public static final MapCodec<TerritoryReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.INT.optionalFieldOf("claims", 0).forGetter(TerritoryReward::claims),
            Codec.INT.optionalFieldOf("force_loads", 0).forGetter(TerritoryReward::forceLoads)
    ).apply(i, (id, claims, force) -> new TerritoryReward(id.orElseGet(Ids::random), claims, force)));

    @Override public Type type() { return Type.TERRITORY; }
}
