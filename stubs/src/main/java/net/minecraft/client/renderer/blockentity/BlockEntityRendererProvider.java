// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: makes a block entity renderer from the context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final Minecraft minecraft;

        /**
         * Looks each part up on the Minecraft instance per call, while Minecraft's Context is
         * given them directly.
         */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return minecraft.getBlockEntityRenderDispatcher();
        }

        public ItemRenderer getItemRenderer() {
            return minecraft.getItemRenderer();
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return minecraft.getEntityModels().bakeLayer(layer);
        }

        public Font getFont() {
            return minecraft.font;
        }
    }
}
