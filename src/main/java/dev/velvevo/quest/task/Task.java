/*
 * Sealed root for every quest task record, with one polymorphic codec. The type field names a Type
 * constant, and that constant's MapCodec reads the remaining fields from the same map. Each record
 * returns its own constant from type(), which encoding uses to pick both the written name and the
 * sub-codec.
 */
package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.util.StringRepresentable;

/** A quest task; the codec dispatches on the {@code type} field. */
public sealed interface Task permits
        ItemTask, KillTask, AdvancementTask, DimensionTask, CheckmarkTask, StructureTask, BiomeTask,
        XpLevelTask, CraftTask, MineTask, GameDayTask, DayTimeTask, StageTask, TalkTask, PokemonTask,
        EnergyTask, TravelTask, UseItemTask, StressTask, ScanTask, FluidTask, ChemicalTask, EffectTask,
        PlaceTask, SoundTask {

    /**
     * Decoding reads the type string first, so an unknown name fails before any task field is
     * read. Encoding calls type() and then that constant's codec.
     */
    Codec<Task> CODEC = Type.CODEC.dispatch("type", Task::type, Type::codec);

    String id();

    Type type();

    /** Target units. */
    default long target() { return 1; }

    /**
     * Serialized names are the strings passed to each constant, not the constant names, e.g.
     * STRESS is written as create_stress.
     */
    enum Type implements StringRepresentable {
        ITEM("item", () -> ItemTask.CODEC),
        KILL("kill", () -> KillTask.CODEC),
        ADVANCEMENT("advancement", () -> AdvancementTask.CODEC),
        DIMENSION("dimension", () -> DimensionTask.CODEC),
        CHECKMARK("checkmark", () -> CheckmarkTask.CODEC),
        STRUCTURE("structure", () -> StructureTask.CODEC),
        BIOME("biome", () -> BiomeTask.CODEC),
        XP_LEVEL("xp_level", () -> XpLevelTask.CODEC),
        CRAFT("craft", () -> CraftTask.CODEC),
        MINE("mine", () -> MineTask.CODEC),
        GAME_DAY("game_day", () -> GameDayTask.CODEC),
        DAY_TIME("day_time", () -> DayTimeTask.CODEC),
        STAGE("stage", () -> StageTask.CODEC),
        TALK("talk", () -> TalkTask.CODEC),

        POKEMON("pokemon", () -> PokemonTask.CODEC),
        ENERGY("energy", () -> EnergyTask.CODEC),

        TRAVEL("travel", () -> TravelTask.CODEC),
        USE_ITEM("use_item", () -> UseItemTask.CODEC),
        STRESS("create_stress", () -> StressTask.CODEC),
        SCAN("scan", () -> ScanTask.CODEC),
        FLUID("fluid", () -> FluidTask.CODEC),
        CHEMICAL("mekanism_chemical", () -> ChemicalTask.CODEC),
        EFFECT("effect", () -> EffectTask.CODEC),
        PLACE("place", () -> PlaceTask.CODEC),
        SOUND("sound", () -> SoundTask.CODEC);

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        private final String name;
        /**
         * The suppliers delay reading each record's CODEC until dispatch, so building the enum
         * does not force every task class to initialize first.
         */
        private final Supplier<MapCodec<? extends Task>> codec;

        Type(String name, Supplier<MapCodec<? extends Task>> codec) {
            this.name = name;
            this.codec = codec;
        }

        public MapCodec<? extends Task> codec() { return codec.get(); }

        @Override public String getSerializedName() { return name; }
    }
}
