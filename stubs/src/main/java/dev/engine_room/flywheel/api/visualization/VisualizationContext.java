// Stand-in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationContext: what a visual is created in (nothing is drawn here).
package dev.engine_room.flywheel.api.visualization;

public interface VisualizationContext {
}
