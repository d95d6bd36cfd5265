package dev.velvevo.registry;

import com.mojang.serialization.MapCodec;

import dev.velvevo.recipe.VelvevoLootModifier;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the global-loot-modifier codec for Velvevo's drop rules.
 */
public final class ModLoot {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "velvevo");

    /**
     * The id "rules" makes the modifier type velvevo:rules, and loot modifier JSON files must name
     * that type.
     */
    public static final Supplier<MapCodec<VelvevoLootModifier>> RULES =
            MODIFIERS.register("rules", () -> VelvevoLootModifier.CODEC);

    private ModLoot() {}
}
