/*
 * Describes a reward tied to a named event with a stop flag, decoded from a map that must give the
 * event name.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record EventReward(String id, String event, boolean stop) implements Reward {
    /**
     * Stop defaults to false and passes through unchanged; when the id key is absent Ids.random
     * supplies one, and encoding writes that id back as a present field.
     */
    public static final MapCodec<EventReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("event").forGetter(EventReward::event),
            Codec.BOOL.optionalFieldOf("stop", false).forGetter(EventReward::stop)
    ).apply(i, (id, event, stop) -> new EventReward(id.orElseGet(Ids::random), event, stop)));

    @Override
    public Type type() { return Type.EVENT; }
}
