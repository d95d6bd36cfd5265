// Stand-in for Minecraft's net.minecraft.world.level.block.EndGatewayBlock: the end gateway (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndGatewayBlock extends Block {
    public EndGatewayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
