/*
 * Travel task for covering a distance in a chosen movement mode; target() reports the distance.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.List;
import java.util.Optional;

/** Cover a distance. mode: any/walk/sprint/swim/elytra/fly/boat/minecart/ride. */
public record TravelTask(String id, String mode, long distance) implements Task {

    public static final String ANY = "any";
    /**
     * Accepted mode strings. Decoding replaces any other value, e.g. "run" or "Walk", with any.
     */
    public static final List<String> MODES = List.of(ANY, "walk", "sprint", "swim", "elytra", "fly", "boat", "minecart", "ride");

    /**
     * Distance defaults to 100, and values below 1 become 1, so 0 gives 1.
     */
    public static final MapCodec<TravelTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.optionalFieldOf("mode", ANY).forGetter(TravelTask::mode),
            Codec.LONG.optionalFieldOf("distance", 100L).forGetter(TravelTask::distance)
    ).apply(i, (id, m, d) -> new TravelTask(id.orElseGet(Ids::random), MODES.contains(m) ? m : ANY, Math.max(1, d))));

    @Override public Type type() { return Type.TRAVEL; }
    @Override public long target() { return distance; }
}
