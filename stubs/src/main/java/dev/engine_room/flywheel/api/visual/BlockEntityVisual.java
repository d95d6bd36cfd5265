// Stand-in for Flywheel's dev.engine_room.flywheel.api.visual.BlockEntityVisual: the instanced visual of one block entity.
package dev.engine_room.flywheel.api.visual;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisual<T extends BlockEntity> {
}
