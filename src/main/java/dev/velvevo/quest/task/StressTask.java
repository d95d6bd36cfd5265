package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Create stress task: {@code su} of stress at {@code rpm} (0 = any), held for
 * {@code seconds}. {@code consume} defaults to true.
 */
public record StressTask(String id, long su, int rpm, int seconds, boolean consume) implements Task {

    /** Same as the canonical constructor with {@code consume} set to true. */
    public StressTask(String id, long su, int rpm, int seconds) { this(id, su, rpm, seconds, true); }

    /**
     * Defaults are 256 su, any rpm and 60 seconds.
     */
    public static final MapCodec<StressTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.LONG.optionalFieldOf("su", 256L).forGetter(StressTask::su),
            Codec.INT.optionalFieldOf("rpm", 0).forGetter(StressTask::rpm),
            Codec.INT.optionalFieldOf("seconds", 60).forGetter(StressTask::seconds),
            Codec.BOOL.optionalFieldOf("consume", true).forGetter(StressTask::consume)
    ).apply(i, (id, su, rpm, seconds, consume) -> new StressTask(id.orElseGet(Ids::random),
            Math.max(1, su), Math.max(0, rpm), Math.max(1, seconds), consume)));

    @Override public Type type() { return Type.STRESS; }

    /** The target is the hold time in seconds. */
    @Override public long target() { return seconds; }

    /** Compact h/m/s formatting of a number of seconds. */
    public static String time(long s) {
        // Examples: 45 gives 45s, 90 gives 1m 30s, 120 gives 2m, and 3725 gives 1h 2m. Seconds
        // past the hour are dropped.
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m" + (s % 60 == 0 ? "" : " " + (s % 60) + "s");
        return (s / 3600) + "h" + ((s % 3600 / 60) == 0 ? "" : " " + (s % 3600 / 60) + "m");
    }
}
