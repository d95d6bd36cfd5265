/*
 * Declares a task bound to a window of the day in ticks 0..23999, and converts between ticks and
 * an HH:mm clock where tick 0 is 06:00. from is inclusive and to exclusive, and a window whose
 * from exceeds to wraps past midnight.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Act within a window of the day (e.g. night only); wraparound-aware. */
public record DayTimeTask(String id, int from, int to) implements Task {
    /**
     * Both bounds are reduced mod 24000, so 25000 becomes 1000 and -1000 becomes 23000; the
     * defaults are 13000 to 23000.
     */
    public static final MapCodec<DayTimeTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.INT.optionalFieldOf("from", 13000).forGetter(DayTimeTask::from),
        Codec.INT.optionalFieldOf("to", 23000).forGetter(DayTimeTask::to)
    ).apply(i, (id, from, to) -> new DayTimeTask(id.orElseGet(Ids::random),
        Math.floorMod(from, 24000), Math.floorMod(to, 24000))));

    @Override public Type type() { return Type.DAY_TIME; }

    /**
     * Equal bounds give an empty window, since no time is both at least and below the same value.
     */
    public boolean matches(int timeOfDay) {
        return from <= to ? timeOfDay >= from && timeOfDay < to
            : timeOfDay >= from || timeOfDay < to; // window wraps midnight
    }

    /** Minecraft ticks ↔ player-facing 24h clock (6:00 == 0 ticks). */
    public static String clock(int ticks) {
        // Example: 18000 ticks gives 18 * 60 = 1080 minutes, plus 360 is 1440, and mod 1440 is 0,
        // so the result is 00:00.
        int minutes = (int) (Math.floorMod(ticks, 24000) / 1000.0 * 60 + 360) % 1440;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** @return server ticks for "HH:mm", or -1 when malformed */
    public static int ticks(String clock) {
        try {
            String[] p = clock.trim().split(":");
            int h = Integer.parseInt(p[0]);
            // A bare hour such as "7" is read as 07:00; any parse failure or out-of-range part
            // returns -1.
            int m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
            // Inverse of clock: 00:00 gives 0 - 360, which floorMod 1440 makes 1080 minutes, and
            // 1080 / 60 * 1000 = 18000 ticks.
            int minutes = Math.floorMod(h * 60 + m - 360, 1440);
            return (int) Math.round(minutes / 60.0 * 1000) % 24000;
        } catch (Exception e) {
            return -1;
        }
    }
}
