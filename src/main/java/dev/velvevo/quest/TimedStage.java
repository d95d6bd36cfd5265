package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A time-bound stage: active once {@code from} has been reached and as long as
 * {@code until} (if set) has not been reached yet.
 */
public record TimedStage(String id, String stage, TimeCondition from, TimeCondition until) {

    /**
     * A missing id gets a fresh random id on every decode. Encoding always writes the id, so a
     * round trip keeps it stable.
     */
    public static final Codec<TimedStage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.fieldOf("stage").forGetter(TimedStage::stage),
            TimeCondition.CODEC.optionalFieldOf("from", TimeCondition.ALWAYS).forGetter(TimedStage::from),
            TimeCondition.CODEC.optionalFieldOf("until", TimeCondition.ALWAYS).forGetter(TimedStage::until)
    ).apply(i, (id, stage, from, until) -> new TimedStage(id.orElseGet(Ids::random), stage, from, until)));

    public static final StreamCodec<RegistryFriendlyByteBuf, TimedStage> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /** Is this stage active at the given time? (reached and not yet expired) */
    public boolean active(TimeContext ctx) {
        // The isNone check is required because NONE always counts as reached. Without it, an unset
        // until would make the stage never active.
        return from.reached(ctx) && (until.isNone() || !until.reached(ctx));
    }
}
