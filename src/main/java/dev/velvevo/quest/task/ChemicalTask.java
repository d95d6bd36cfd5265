/*
 * Declares a task that delivers a chemical to a port, either one named chemical or any member of a
 * tag, up to an amount. The consume flag defaults to true. As a PortTask it reports the chemical
 * name as its resource and the amount as its target.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Deliver a chemical to a port — one chemical when {@code tag} is empty,
 * whole tags otherwise.
 */
public record ChemicalTask(String id, String chemical, String tag, long amount, boolean consume) implements Task, PortTask {
    /**
     * Amounts below 1 are raised to 1, so a decoded "amount" of 0 or -5 becomes a target of 1;
     * chemical and tag both default to empty strings.
     */
    public static final MapCodec<ChemicalTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.STRING.optionalFieldOf("chemical", "").forGetter(ChemicalTask::chemical),
        Codec.STRING.optionalFieldOf("tag", "").forGetter(ChemicalTask::tag),
        Codec.LONG.optionalFieldOf("amount", 1000L).forGetter(ChemicalTask::amount),
        Codec.BOOL.optionalFieldOf("consume", true).forGetter(ChemicalTask::consume)
    ).apply(i, (id, chemical, tag, amount, consume) -> new ChemicalTask(id.orElseGet(Ids::random), chemical, tag, Math.max(1, amount), consume)));

    /**
     * Only the chemical field is returned here; the tag string is not part of the resource.
     */
    @Override public String resource() { return chemical; }
    @Override public Type type() { return Type.CHEMICAL; }
    @Override public long target() { return amount; }
}
