/*
 * Declares a task reached at a given day number, counted on the world clock or, when playtime is
 * set, on the player's playtime. target returns that day.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/** Reach a game day — world day, or playtime days when {@code playtime} is set. */
public record GameDayTask(String id, int day, boolean playtime) implements Task {
    /**
     * day is required and raised to at least 1, so 0 or a negative value becomes day 1; playtime
     * defaults to false.
     */
    public static final MapCodec<GameDayTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
        Codec.INT.fieldOf("day").forGetter(GameDayTask::day),
        Codec.BOOL.optionalFieldOf("playtime", false).forGetter(GameDayTask::playtime)
    ).apply(i, (id, day, playtime) -> new GameDayTask(id.orElseGet(Ids::random), Math.max(1, day), playtime)));

    @Override public Type type() { return Type.GAME_DAY; }
    @Override public long target() { return day; }
}
