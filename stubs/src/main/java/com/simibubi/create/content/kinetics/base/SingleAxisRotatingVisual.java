// Stand-in for Create's com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual: the visual of a rotating shaft (draws nothing here).
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class SingleAxisRotatingVisual<T extends KineticBlockEntity> implements BlockEntityVisual<T> {
    public static <T extends KineticBlockEntity> SingleAxisRotatingVisual<T> shaft(VisualizationContext context,
                                                                                T blockEntity, float partialTick) {
        return new SingleAxisRotatingVisual<>();
    }
}
