// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type (water, lava, empty) with bucket, block and tags.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final FluidType fluidType;
    private final Supplier<Item> bucket;
    private final Supplier<Block> block;
    private final boolean source;
    private final FluidState defaultState;

    protected Fluid(FluidType fluidType, boolean source, Supplier<Item> bucket, Supplier<Block> block) {
        this.fluidType = fluidType;
        this.source = source;
        this.bucket = bucket;
        this.block = block;
        this.defaultState = new FluidState(this, source);
    }

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSource(FluidState state) {
        return state.isSource();
    }

    /** Whether the fluid is the given one or its source/flowing partner. */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    public Item getBucket() {
        return bucket.get();
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    boolean sourceFlag() {
        return source;
    }

    /** The block this fluid's state stands for (air for the empty fluid). */
    Block legacyBlock() {
        return block.get();
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
