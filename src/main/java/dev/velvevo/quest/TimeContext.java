package dev.velvevo.quest;

/**
 * Snapshot of the time fields evaluated by time conditions.
 *
 * @param worldDayTime world day time, raw ticks
 * @param playTicks    played ticks
 */
public record TimeContext(long worldDayTime, long playTicks) {

    /** Current world day — day 1 is the first day. */
    public long worldDay() {
        // A day is 24000 ticks, and the +1 makes ticks 0..23999 day 1. For example, 30000 ticks is
        // day 2.
        return worldDayTime / 24000L + 1L;
    }

    /** Current playtime day — day 1 is the first day played. */
    public long playDay() {
        return playTicks / 24000L + 1L;
    }

    /** Time of day within the current day, 0..23999 for non-negative day times. */
    public int timeOfDay() {
        // Java's % keeps the sign, so a negative day time yields a negative value.
        return (int) (worldDayTime % 24000L);
    }
}
