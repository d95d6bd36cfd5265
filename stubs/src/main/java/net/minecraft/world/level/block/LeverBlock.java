// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock: a lever (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeverBlock extends Block {
    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
