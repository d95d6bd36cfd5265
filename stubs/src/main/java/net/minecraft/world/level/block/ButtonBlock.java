// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: a button (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ButtonBlock extends Block {
    public ButtonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
