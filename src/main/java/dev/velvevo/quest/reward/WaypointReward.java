/*
 * Declares a waypoint reward whose codec gives a missing id a random one and defaults slots to 1.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Waypoint reward carrying a number of waypoint slots (1–1000). */
public record WaypointReward(String id, int slots) implements Reward {
    /**
     * Slots are clamped on decode, so 0 becomes 1 and 5000 becomes 1000, while encoding always
     * writes the id.
     */
    public static final MapCodec<WaypointReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.INT.optionalFieldOf("slots", 1).forGetter(WaypointReward::slots)
    ).apply(i, (id, slots) -> new WaypointReward(
            id.orElseGet(Ids::random), Math.max(1, Math.min(1000, slots)))));

    @Override public Type type() { return Type.WAYPOINT; }
}
