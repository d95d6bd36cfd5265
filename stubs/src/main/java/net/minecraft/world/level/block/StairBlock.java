// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: stairs modelled on a base block state.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's stairs, has no facing, half, shape or waterlogged property.
 */
public class StairBlock extends Block {
    public static final MapCodec<StairBlock> CODEC = Block.unitCodec(() -> new StairBlock(Blocks.STONE.defaultBlockState(), BlockBehaviour.Properties.of()));
    protected final BlockState baseState;

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
    }

    @Override
    protected MapCodec<? extends StairBlock> codec() {
        return CODEC;
    }
}
