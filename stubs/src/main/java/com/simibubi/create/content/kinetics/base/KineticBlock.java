// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlock: base of the blocks on Create's kinetic network.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class KineticBlock extends Block implements IRotate {
    protected KineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
