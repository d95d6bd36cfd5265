/*
 * Serializes every kind of reward through one codec that reads a type name and hands the rest of
 * the map to the matching record's codec. Each Type constant pairs a serialized name with a
 * supplier of that record's MapCodec. Decoding looks up the name through Type.CODEC and then calls
 * Type.codec; encoding asks Reward.type for the constant whose name goes under the type key.
 */
package dev.velvevo.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.util.StringRepresentable;

/**
 * A single quest reward, serialized by dispatching on its {@link Type}.
 * Each carries an {@link #id()}, generated at random when none is given.
 */
public sealed interface Reward permits ItemReward, XpReward, CommandReward, StageReward, TreasureReward, CobblemonReward, EnergyReward, EventReward, TerritoryReward, StressReward, FluidReward, ChemicalReward, EffectReward, TokenReward, CraftLimitReward {
    /**
     * For example, {"type":"fluid","fluid":"water"} resolves to FLUID and decodes the remaining
     * fields with FluidReward.CODEC; an unknown type name fails decoding.
     */
    Codec<Reward> CODEC = Type.CODEC.dispatch("type", Reward::type, Type::codec);

    String id();
    Type type();

    /**
     * Serialized names can differ from constant names: STRESS is written as create_stress and
     * CHEMICAL as mekanism_chemical.
     */
    enum Type implements StringRepresentable {
        ITEM         ("item",         () -> ItemReward.CODEC),
        XP           ("xp",           () -> XpReward.CODEC),
        COMMAND      ("command",      () -> CommandReward.CODEC),
        STAGE        ("stage",        () -> StageReward.CODEC),
        TREASURE     ("treasure",     () -> TreasureReward.CODEC),
        COBBLEMON   ("cobblemon",  () -> CobblemonReward.CODEC),
        ENERGY      ("energy",     () -> EnergyReward.CODEC),
        EVENT       ("event",      () -> EventReward.CODEC),
        TERRITORY   ("territory",  () -> TerritoryReward.CODEC),
        STRESS      ("create_stress", () -> StressReward.CODEC),
        FLUID       ("fluid",      () -> FluidReward.CODEC),
        CHEMICAL    ("mekanism_chemical", () -> ChemicalReward.CODEC),
        EFFECT      ("effect",     () -> EffectReward.CODEC),
        TOKEN       ("token",      () -> TokenReward.CODEC),
        CRAFT_LIMIT ("craft_limit", () -> CraftLimitReward.CODEC);

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        private final String name;
        /**
         * Suppliers delay reading each record's CODEC until codec() is called.
         */
        private final Supplier<MapCodec<? extends Reward>> codec;

        Type(String name, Supplier<MapCodec<? extends Reward>> codec) {
            this.name = name;
            this.codec = codec;
        }

        public MapCodec<? extends Reward> codec() { return codec.get(); }
        @Override public String getSerializedName() { return name; }
    }
}
