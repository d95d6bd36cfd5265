// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalBlock extends Block {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
