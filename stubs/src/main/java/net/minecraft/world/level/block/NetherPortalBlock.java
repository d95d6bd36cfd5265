// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock: the nether portal (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherPortalBlock extends Block {
    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
