/*
 * Declares an energy-sending task in one of two modes chosen by a string. In total mode progress
 * counts toward amount, and in rate mode it counts toward seconds. Both values are stored whatever
 * the mode, and target picks the one that applies.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Send energy. Two modes: {@code total} targets the amount,
 * {@code rate} targets a number of seconds.
 */
public record EnergyTask(String id, String mode, long amount, int seconds, boolean consume) implements Task {
    public static final String TOTAL = "total";
    public static final String RATE = "rate";

    /**
     * amount and seconds are raised to at least 1; mode is not checked, so any value other than
     * "rate" behaves as total.
     */
    public static final MapCodec<EnergyTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.STRING.optionalFieldOf("mode", TOTAL).forGetter(EnergyTask::mode),
        Codec.LONG.optionalFieldOf("amount", 10000L).forGetter(EnergyTask::amount),
        Codec.INT.optionalFieldOf("seconds", 10).forGetter(EnergyTask::seconds),
        Codec.BOOL.optionalFieldOf("consume", true).forGetter(EnergyTask::consume)
    ).apply(i, (id, mode, amount, seconds, consume) -> new EnergyTask(id.orElseGet(Ids::random), mode, Math.max(1, amount), Math.max(1, seconds), consume)));

    /** Without the consume flag, which then defaults to true. */
    public EnergyTask(String id, String mode, long amount, int seconds) {
        this(id, mode, amount, seconds, true);
    }

    public boolean rate() {
        return RATE.equals(mode);
    }

    @Override public Type type() { return Type.ENERGY; }
    /**
     * Example: mode "rate" with seconds 10 and amount 10000 has target 10, while mode "total" with
     * the same values has target 10000.
     */
    @Override public long target() { return rate() ? seconds : amount; }
}
