// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: decides generated terrain (a flat world) and structure search.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

public class ChunkGenerator {
    /** A world with no terrain at all: everything is air. */
    public static final ChunkGenerator VOID = new ChunkGenerator(new BlockState[0], -64);

    private final BlockState[] layers;
    private final int minY;

    /** Flat terrain: {@code layers[i]} fills y = minY + i; everything above is air. */
    public ChunkGenerator(BlockState[] layers, int minY) {
        this.layers = layers.clone();
        this.minY = minY;
    }

    /** A superflat world: bedrock-free stone floor, dirt, and grass on top at y = -61. */
    public static ChunkGenerator flat() {
        return new ChunkGenerator(new BlockState[] {Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()}, -64);
    }

    /** The generated (never changed) block at a position. */
    public BlockState getBaseState(int x, int y, int z) {
        int i = y - minY;
        return i >= 0 && i < layers.length ? layers[i] : Blocks.AIR.defaultBlockState();
    }

    /** The nearest generated structure of the set; this generator places none. */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        return null;
    }
}
