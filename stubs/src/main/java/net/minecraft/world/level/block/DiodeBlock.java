// Stand-in for Minecraft's net.minecraft.world.level.block.DiodeBlock: repeaters and comparators (only the type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class DiodeBlock extends Block {
    protected DiodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
