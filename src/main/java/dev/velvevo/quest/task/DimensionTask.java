/*
 * Declares a task tied to one dimension, given as a resource location, for the player to visit.
 * The codec requires "dimension" and fills a missing id with a random one.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Visit a dimension. */
public record DimensionTask(String id, ResourceLocation dimension) implements Task {
    public static final MapCodec<DimensionTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        ResourceLocation.CODEC.fieldOf("dimension").forGetter(DimensionTask::dimension)
    ).apply(i, (id, dim) -> new DimensionTask(id.orElseGet(Ids::random), dim)));

    @Override public Type type() { return Type.DIMENSION; }
}
