// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block (type and whether it is a source).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source && !isEmpty();
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** The block that holds this fluid (water or lava block; air for no fluid). */
    public BlockState createLegacyBlock() {
        return isEmpty() ? Blocks.AIR.defaultBlockState() : type.legacyBlock().defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + (isSource() ? ", source" : "") + "}";
    }
}
