// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: the level view block hooks receive.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    RegistryAccess registryAccess();

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** The block at pos ticks in delay game ticks, if it is still there (server levels only). */
    default void scheduleTick(BlockPos pos, Block block, int delay) {
    }
}
