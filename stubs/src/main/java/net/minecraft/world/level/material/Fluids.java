// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered in BuiltInRegistries.FLUID with their tags.
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluids {
    private static final FluidType EMPTY_TYPE = new FluidType("block.minecraft.air");
    private static final FluidType WATER_TYPE = new FluidType("block.minecraft.water");
    private static final FluidType LAVA_TYPE = new FluidType("block.minecraft.lava");

    public static final Fluid EMPTY = register("empty", new Fluid(EMPTY_TYPE, false, () -> Items.AIR, () -> Blocks.AIR));
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(WATER_TYPE, false,
            () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Items.WATER_BUCKET, () -> Blocks.WATER));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(WATER_TYPE, true,
            () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Items.WATER_BUCKET, () -> Blocks.WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid(LAVA_TYPE, false,
            () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Items.LAVA_BUCKET, () -> Blocks.LAVA));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(LAVA_TYPE, true,
            () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Items.LAVA_BUCKET, () -> Blocks.LAVA));

    static {
        // Binds the water and lava tags in code when the class loads, where Minecraft fills fluid
        // tags from data packs.
        MappedRegistry<Fluid> reg = (MappedRegistry<Fluid>) BuiltInRegistries.FLUID;
        reg.addToTag(tag("water"), WATER, FLOWING_WATER);
        reg.addToTag(tag("lava"), LAVA, FLOWING_LAVA);
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private static TagKey<Fluid> tag(String id) {
        return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(id));
    }
}
