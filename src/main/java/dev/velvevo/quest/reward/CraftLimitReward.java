package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

/**
 * Craft-limit reward: a target recipe or item id (empty for all) and a number of crafts
 * to give back (0 to clear).
 */
public record CraftLimitReward(String id, String target, int give) implements Reward {
    /**
     * A missing id gets a random one, and a blank target means all counters. give is clamped to
     * 0–1,000,000, so a negative value decodes as 0, which clears.
     */
    public static final MapCodec<CraftLimitReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.optionalFieldOf("target", "").forGetter(CraftLimitReward::target),
            Codec.INT.optionalFieldOf("give", 0).forGetter(CraftLimitReward::give)
    ).apply(i, (id, target, give) -> new CraftLimitReward(
            id.orElseGet(Ids::random), target.strip(), Math.max(0, Math.min(1_000_000, give)))));

    @Override public Type type() { return Type.CRAFT_LIMIT; }
}
