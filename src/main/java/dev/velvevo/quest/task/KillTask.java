/*
 * Kill task naming an entity type by resource location plus a kill count. Its codec fills a
 * missing id from Ids.random, and target() reports the count.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record KillTask(String id, ResourceLocation entity, long count) implements Task {

    /**
     * Decoding defaults count to 1 and raises anything lower to 1, e.g. 0 or -3 both become 1.
     * Encoding always writes the id.
     */
    public static final MapCodec<KillTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            ResourceLocation.CODEC.fieldOf("entity").forGetter(KillTask::entity),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(KillTask::count)
    ).apply(i, (id, entity, count) -> new KillTask(id.orElseGet(Ids::random), entity, Math.max(1, count))));

    @Override public Type type() { return Type.KILL; }
    @Override public long target() { return count; }
}
