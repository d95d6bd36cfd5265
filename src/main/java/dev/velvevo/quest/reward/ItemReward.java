/*
 * Describes a reward of one item stack, decoded from a map whose item field uses the game's own
 * ItemStack codec.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public record ItemReward(String id, ItemStack item) implements Reward {
    /**
     * The item field is required and is parsed entirely by ItemStack.CODEC, so its format and
     * checks follow that codec; only the id is optional, and Ids.random fills it when missing.
     */
    public static final MapCodec<ItemReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(r -> Optional.of(r.id())),
            ItemStack.CODEC.fieldOf("item").forGetter(ItemReward::item)
    ).apply(i, (id, item) -> new ItemReward(id.orElseGet(Ids::random), item)));

    @Override
    public Type type() { return Type.ITEM; }
}
