// Stand-in for Flywheel's dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer: creates visuals for one block entity type.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        BlockEntityVisual<? super T> create(VisualizationContext context, T blockEntity, float partialTick);
    }

    /**
     * In this stub the type, factory and skipVanillaRender are only stored and the factory is
     * never called, whereas Flywheel uses the factory to create each block entity's visual.
     */
    private final BlockEntityType<T> type;
    private final Factory<T> factory;
    private final Predicate<T> skipVanillaRender;

    private SimpleBlockEntityVisualizer(BlockEntityType<T> type, Factory<T> factory, Predicate<T> skipVanillaRender) {
        this.type = type;
        this.factory = factory;
        this.skipVanillaRender = skipVanillaRender;
    }

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>(type);
    }

    public static class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> factory;
        private Predicate<T> skipVanillaRender = be -> true;

        private Builder(BlockEntityType<T> type) {
            this.type = type;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> skipVanillaRender(Predicate<T> skipVanillaRender) {
            this.skipVanillaRender = skipVanillaRender;
            return this;
        }

        /** Builds the visualizer (there is no visual engine here to install it into). */
        public SimpleBlockEntityVisualizer<T> apply() {
            return new SimpleBlockEntityVisualizer<>(type, factory, skipVanillaRender);
        }
    }
}
