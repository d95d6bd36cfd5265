/*
 * Describes a reward of some amount of a named chemical, decoded from a map that must give the
 * chemical and may give an id and an amount.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record ChemicalReward(String id, String chemical, long amount) implements Reward {
    /**
     * Amount defaults to 1000 and is raised to at least 1, so 0 or -5 decodes as 1; a missing id
     * is filled from Ids.random, and encoding writes the stored id back.
     */
    public static final MapCodec<ChemicalReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("chemical").forGetter(ChemicalReward::chemical),
            Codec.LONG.optionalFieldOf("amount", 1000L).forGetter(ChemicalReward::amount)
    ).apply(i, (id, chemical, amount) -> new ChemicalReward(id.orElseGet(Ids::random), chemical, Math.max(1L, amount))));

    @Override
    public Type type() { return Type.CHEMICAL; }
}
