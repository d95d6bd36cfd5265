/*
 * Describes an experience reward with an amount and a levels flag, decoded from a map that must
 * give the amount.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record XpReward(String id, int amount, boolean levels) implements Reward {
    /**
     * Amount is required and, unlike the chemical, fluid, energy and token amounts, is neither
     * defaulted nor clamped, so zero or negative values pass through; levels defaults to false.
     */
    public static final MapCodec<XpReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.INT.fieldOf("amount").forGetter(XpReward::amount),
            Codec.BOOL.optionalFieldOf("levels", false).forGetter(XpReward::levels)
    ).apply(i, (id, amount, levels) -> new XpReward(id.orElseGet(Ids::random), amount, levels)));

    @Override
    public Type type() { return Type.XP; }
}
