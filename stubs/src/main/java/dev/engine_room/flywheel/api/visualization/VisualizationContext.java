// Stand-in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationContext.
package dev.engine_room.flywheel.api.visualization;

public class VisualizationContext {
}
