/*
 * Scan task with a kind, a target id, a count, a duration in seconds and a natural flag. The codec
 * normalizes each decoded value, so later code sees only the two kind constants and in-range
 * numbers.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Scan a mob or block for a few seconds (clamped to 1..30). {@code kind} is
 * "entity" or "block"; {@code what} is the entity type or block id.
 */
public record ScanTask(String id, String kind, String what, long count, int seconds, boolean natural) implements Task {

    public static final String ENTITY = "entity";
    public static final String BLOCK = "block";

    /**
     * Any kind other than exactly "block" becomes "entity", so "Block" scans an entity. Seconds of
     * 45 give 30 and 0 gives 1, and a count below 1 gives 1. The data key is "target", not "what".
     */
    public static final MapCodec<ScanTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.optionalFieldOf("kind", ENTITY).forGetter(ScanTask::kind),
            Codec.STRING.fieldOf("target").forGetter(ScanTask::what),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(ScanTask::count),
            Codec.INT.optionalFieldOf("seconds", 2).forGetter(ScanTask::seconds),
            Codec.BOOL.optionalFieldOf("natural", true).forGetter(ScanTask::natural)
    ).apply(i, (id, kind, target, count, seconds, natural) -> new ScanTask(id.orElseGet(Ids::random),
            BLOCK.equals(kind) ? BLOCK : ENTITY, target, Math.max(1, count), Math.max(1, Math.min(30, seconds)), natural)));

    /**
     * True only when kind equals the block constant.
     */
    public boolean block() { return BLOCK.equals(kind); }

    @Override public Type type() { return Type.SCAN; }
    @Override public long target() { return count; }
}
