// Stand-in for Create's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity: a kinetic block that can drive its network.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Re-joins the connected blocks after {@link #getGeneratedSpeed()} or the capacity changed (server side). */
    public void updateGeneratedRotation() {
        if (level != null && !level.isClientSide) KineticNetwork.rebuild(level, worldPosition);
    }
}
