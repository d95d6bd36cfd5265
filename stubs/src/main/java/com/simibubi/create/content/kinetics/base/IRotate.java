// Stand-in for Create's com.simibubi.create.content.kinetics.base.IRotate: a block that turns on Create's kinetic network, about an axis its state gives.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    Direction.Axis getRotationAxis(BlockState state);
}
