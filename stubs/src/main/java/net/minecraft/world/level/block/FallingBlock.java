// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock: a block that drops down to the first solid block below it.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();

    /** Whether a falling block passes through this state (air, fluids, fire, replaceables). */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.canBeReplaced() || state.liquid();
    }

    /** Falls at once (no falling entity): moves down to rest on the first non-free block. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level.isClientSide) return;
        BlockPos target = pos;
        while (target.getY() > level.getMinBuildHeight() && isFree(level.getBlockState(target.below()))) {
            target = target.below();
        }
        if (!target.equals(pos)) {
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), UPDATE_ALL);
            level.setBlock(target, state, UPDATE_ALL);
        }
    }
}
