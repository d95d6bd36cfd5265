// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: which blocks count when finding a column's top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(s -> !s.isAir() && !s.liquid()),
        MOTION_BLOCKING(s -> !s.isAir() && (s.blocksMotion() || !s.getFluidState().isEmpty())),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.isAir() && (s.blocksMotion() || !s.getFluidState().isEmpty()));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether the state stops the column scan (counts as the top). */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
