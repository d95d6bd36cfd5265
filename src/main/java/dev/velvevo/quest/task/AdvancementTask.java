/*
 * Declares a task completed by earning one vanilla advancement, named by its resource location.
 * The codec requires "advancement" and fills a missing id with a random one.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Vanilla advancement earned. */
public record AdvancementTask(String id, ResourceLocation advancement) implements Task {
    /**
     * Each decode of data without "id" gets a fresh random id, while encoding always writes the
     * stored id.
     */
    public static final MapCodec<AdvancementTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        ResourceLocation.CODEC.fieldOf("advancement").forGetter(AdvancementTask::advancement)
    ).apply(i, (id, adv) -> new AdvancementTask(id.orElseGet(Ids::random), adv)));

    @Override public Type type() { return Type.ADVANCEMENT; }
}
