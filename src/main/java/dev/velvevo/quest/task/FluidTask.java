/*
 * Declares a task delivering fluid to a port, matched by one fluid id or by a tag string. It has a
 * target amount and a consume flag that defaults to true. As a PortTask its resource is the fluid
 * field.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Deliver fluid to a port — one fluid when {@code tag} is empty, whole tags
 * otherwise (e.g. {@code #minecraft:water}).
 */
public record FluidTask(String id, String fluid, String tag, long amount, boolean consume) implements Task, PortTask {
    /**
     * fluid and tag both default to empty, amount defaults to 1000, and any amount below 1 becomes
     * 1.
     */
    public static final MapCodec<FluidTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.STRING.optionalFieldOf("fluid", "").forGetter(FluidTask::fluid),
        Codec.STRING.optionalFieldOf("tag", "").forGetter(FluidTask::tag),
        Codec.LONG.optionalFieldOf("amount", 1000L).forGetter(FluidTask::amount),
        Codec.BOOL.optionalFieldOf("consume", true).forGetter(FluidTask::consume)
    ).apply(i, (id, fluid, tag, amount, consume) -> new FluidTask(id.orElseGet(Ids::random), fluid, tag, Math.max(1, amount), consume)));

    @Override public String resource() { return fluid; }
    @Override public Type type() { return Type.FLUID; }
    @Override public long target() { return amount; }
}
