/*
 * Holds a stress rate and a duration, decoded from a map whose fields are all optional.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Grants Create stress units ({@code su}) for a number of seconds. */
public record StressReward(String id, long su, int seconds) implements Reward {
    /**
     * Su defaults to 256 and seconds to 600, and decoding raises each to at least 1.
     */
    public static final MapCodec<StressReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.LONG.optionalFieldOf("su", 256L).forGetter(StressReward::su),
            Codec.INT.optionalFieldOf("seconds", 600).forGetter(StressReward::seconds)
    ).apply(i, (id, su, s) -> new StressReward(id.orElseGet(Ids::random), Math.max(1L, su), Math.max(1, s))));

    /**
     * Widens seconds to long before multiplying, so with the defaults the total is 256 × 600 =
     * 153,600.
     */
    public long amount() {
        return su * (long)seconds;
    }

    @Override public Type type() { return Type.STRESS; }
}
