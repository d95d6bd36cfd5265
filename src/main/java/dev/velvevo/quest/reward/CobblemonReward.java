/*
 * Describes a reward named by a species with a level and a shiny flag, decoded from a map in which
 * every field is optional.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record CobblemonReward(String id, String species, int level, boolean shiny) implements Reward {
    /**
     * Species defaults to an empty string, level is limited to the range 1 to 100 with a default
     * of 5, and shiny defaults to false; a missing id comes from Ids.random.
     */
    public static final MapCodec<CobblemonReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.optionalFieldOf("species", "").forGetter(CobblemonReward::species),
            Codec.intRange(1, 100).optionalFieldOf("level", 5).forGetter(CobblemonReward::level),
            Codec.BOOL.optionalFieldOf("shiny", false).forGetter(CobblemonReward::shiny)
    ).apply(i, (id, species, level, shiny) -> new CobblemonReward(id.orElseGet(Ids::random), species, level, shiny)));

    @Override
    public Type type() { return Type.COBBLEMON; }
}
