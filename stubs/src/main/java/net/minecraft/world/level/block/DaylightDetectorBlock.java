// Stand-in for Minecraft's net.minecraft.world.level.block.DaylightDetectorBlock: a daylight detector (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
