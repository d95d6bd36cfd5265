/*
 * Describes a timed effect reward, decoded from a map that needs only the effect name.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

public record EffectReward(String id, String effect, int level, int seconds, boolean hideParticles) implements Reward {
    /**
     * Level is limited to 1 through 255 with default 1, and seconds to 0 through 86,400 (one day)
     * with default 60; the key hide_particles maps to hideParticles, default false, and a missing
     * id comes from Ids.random.
     */
    public static final MapCodec<EffectReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            Codec.STRING.fieldOf("effect").forGetter(EffectReward::effect),
            Codec.intRange(1, 255).optionalFieldOf("level", 1).forGetter(EffectReward::level),
            Codec.intRange(0, 86_400).optionalFieldOf("seconds", 60).forGetter(EffectReward::seconds),
            Codec.BOOL.optionalFieldOf("hide_particles", false).forGetter(EffectReward::hideParticles)
    ).apply(i, (id, effect, level, seconds, hide) -> new EffectReward(id.orElseGet(Ids::random), effect, level, seconds, hide)));

    @Override
    public Type type() { return Type.EFFECT; }
}
