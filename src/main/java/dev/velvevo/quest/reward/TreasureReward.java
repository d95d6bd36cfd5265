/*
 * Describes a reward drawn from a named treasure some number of times, with a crate flag, decoded
 * from a map that must name the treasure.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record TreasureReward(
        String id, String treasure, int rolls, boolean crate
) implements Reward {
    /**
     * Sets crate to true, which matches the codec's default when the crate field is missing.
     */
    public TreasureReward(String id, String treasure, int rolls) {
        this(id, treasure, rolls, true);
    }

    /**
     * Rolls default to 1 and decoding raises them to at least 1, so 0 becomes 1; code that builds
     * the record through either constructor skips that clamp.
     */
    public static final MapCodec<TreasureReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("treasure").forGetter(TreasureReward::treasure),
            Codec.INT.optionalFieldOf("rolls", 1).forGetter(TreasureReward::rolls),
            Codec.BOOL.optionalFieldOf("crate", true).forGetter(TreasureReward::crate)
    ).apply(i, (id, treasure, rolls, crate) -> new TreasureReward(id.orElseGet(Ids::random), treasure, Math.max(1, rolls), crate)));

    @Override
    public Type type() { return Type.TREASURE; }
}
