// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: potion kind, custom colour and custom effects of a stack.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.effect.MobEffectInstance;

/** The codecs carry the custom colour only (potion kinds and effects are not registered here). */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor)
    ).apply(i, color -> new PotionContents(Optional.empty(), color, List.of())));

    public static final StreamCodec<ByteBuf, PotionContents> STREAM_CODEC =
            ByteBufCodecs.optional(ByteBufCodecs.INT).map(color -> new PotionContents(Optional.empty(), color, List.of()), PotionContents::customColor);

    public int getColor() {
        return customColor.orElse(0xF800F8);
    }
}
