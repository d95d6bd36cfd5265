package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A day threshold, used as the {@code from} and {@code until} bounds of a
 * {@link TimedStage}. Defaults to {@link #ALWAYS}.
 */
public record TimeCondition(String type, int day) {

    public static final String NONE = "none";
    public static final String WORLD_DAY = "world_day";
    public static final String PLAY_DAY = "play_day";

    /** No condition at all (time-invariant). */
    public static final TimeCondition ALWAYS = new TimeCondition(NONE, 1);

    /**
     * Unknown types fall back to NONE, and days below 1 become 1.
     */
    public static final Codec<TimeCondition> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("type", NONE).forGetter(TimeCondition::type),
            Codec.INT.optionalFieldOf("day", 1).forGetter(TimeCondition::day)
    ).apply(i, (type, day) -> new TimeCondition(
            WORLD_DAY.equals(type) || PLAY_DAY.equals(type) ? type : NONE,
            Math.max(1, day))));

    public boolean isNone() {
        return NONE.equals(type);
    }

    /** Has the threshold been reached? {@link #NONE} is always reached. */
    public boolean reached(TimeContext ctx) {
        return switch (type) {
            case WORLD_DAY -> ctx.worldDay() >= day;
            case PLAY_DAY -> ctx.playDay() >= day;
            // Covers NONE, which therefore counts as reached at every time.
            default -> true;
        };
    }

    /** Days until reached (1 = tomorrow); {@code -1} if reached or not day-based. */
    public long remaining(TimeContext ctx) {
        // Only unreached day-based thresholds give a positive count. For example, day 5 on world
        // day 3 gives 2.
        if (reached(ctx)) return -1L;
        return switch (type) {
            case WORLD_DAY -> day - ctx.worldDay();
            case PLAY_DAY -> day - ctx.playDay();
            default -> -1L;
        };
    }
}
