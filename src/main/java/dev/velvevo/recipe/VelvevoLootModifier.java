/*
 * Global loot modifier that, once its loot conditions pass, hands each generated drop list to
 * LootRules.apply and uses the returned list as the new loot; the codec reads only the conditions,
 * so the modifier holds no other state.
 */
package dev.velvevo.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * {@link net.neoforged.neoforge.common.loot.IGlobalLootModifier} that hands the generated loot to
 * {@link LootRules#apply} and returns its result.
 */
public class VelvevoLootModifier extends LootModifier {

    /**
     * codecStart decodes only the conditions array, which is then passed straight to the
     * constructor.
     */
    public static final MapCodec<VelvevoLootModifier> CODEC = RecordCodecBuilder.mapCodec(i ->
        codecStart(i).apply(i, VelvevoLootModifier::new));

    public VelvevoLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Whatever list LootRules.apply returns replaces the drops unchanged.
        return LootRules.apply(generatedLoot, context);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // Returns the same CODEC that decodes this modifier, so it is encoded and decoded with one
        // codec.
        return CODEC;
    }
}
