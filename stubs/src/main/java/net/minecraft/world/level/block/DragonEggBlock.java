// Stand-in for Minecraft's net.minecraft.world.level.block.DragonEggBlock: the dragon egg (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DragonEggBlock extends Block {
    public DragonEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
