// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: a fluid with a source and a flowing variant (water, lava).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidType;

public class FlowingFluid extends Fluid {
    private final Supplier<FlowingFluid> source;
    private final Supplier<FlowingFluid> flowing;

    FlowingFluid(FluidType type, boolean isSource, Supplier<FlowingFluid> source, Supplier<FlowingFluid> flowing,
            Supplier<Item> bucket, Supplier<Block> block) {
        super(type, isSource, bucket, block);
        this.source = source;
        this.flowing = flowing;
    }

    public Fluid getSource() {
        return source.get();
    }

    public Fluid getFlowing() {
        return flowing.get();
    }

    /**
     * Ignores falling, where Minecraft sets the falling property on the source state.
     */
    public FluidState getSource(boolean falling) {
        return source.get().defaultFluidState();
    }

    /**
     * Ignores both arguments, where Minecraft sets the level and falling properties on the flowing
     * state.
     */
    public FluidState getFlowing(int level, boolean falling) {
        return flowing.get().defaultFluidState();
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == source.get() || other == flowing.get();
    }
}
