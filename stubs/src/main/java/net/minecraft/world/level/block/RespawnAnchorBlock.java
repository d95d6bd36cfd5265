// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock: the respawn anchor (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
