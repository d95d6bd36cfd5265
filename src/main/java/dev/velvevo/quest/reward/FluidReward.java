/*
 * Describes a reward of some amount of a named fluid, decoded from a map that must name the fluid.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record FluidReward(String id, String fluid, long amount) implements Reward {
    /**
     * Amount defaults to 1000 when absent and is raised to at least 1, so -200 decodes as 1; the
     * fluid string is not checked here, and a missing id comes from Ids.random.
     */
    public static final MapCodec<FluidReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("fluid").forGetter(FluidReward::fluid),
            Codec.LONG.optionalFieldOf("amount", 1000L).forGetter(FluidReward::amount)
    ).apply(i, (id, fluid, amount) -> new FluidReward(id.orElseGet(Ids::random), fluid, Math.max(1L, amount))));

    @Override
    public Type type() { return Type.FLUID; }
}
