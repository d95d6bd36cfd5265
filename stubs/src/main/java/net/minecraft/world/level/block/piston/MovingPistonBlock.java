// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock: a block being moved by a piston (only its type matters here).
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MovingPistonBlock extends Block {
    public MovingPistonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
