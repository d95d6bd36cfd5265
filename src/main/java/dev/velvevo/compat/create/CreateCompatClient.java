package dev.velvevo.compat.create;

import com.simibubi.create.content.kinetics.base.ShaftRenderer;
import com.simibubi.create.content.kinetics.base.SingleAxisRotatingVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client registration for the Stress Port. We reuse Create's own {@link ShaftRenderer} for the
 * spinning shaft and register a Flywheel {@link SimpleBlockEntityVisualizer} so the shaft
 * rotates with the kinetic network.
 */
public final class CreateCompatClient {

    private CreateCompatClient() {}

    public static void init(IEventBus modBus) {
        // Create's ShaftRenderer draws the shaft through the regular block entity renderer path.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(CreateCompat.STRESS_PORT_BE.get(), ShaftRenderer::new));

        // enqueueWork runs the visualizer setup on the main thread after parallel setup, by which
        // time STRESS_PORT_BE is registered.
        modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> SimpleBlockEntityVisualizer
                .builder(CreateCompat.STRESS_PORT_BE.get())
                .factory((VisualizationContext context, StressPortBlockEntity be, float partialTick) ->
                        SingleAxisRotatingVisual.shaft(context, be, partialTick))
                .skipVanillaRender(be -> false)
                .apply()));
    }
}
