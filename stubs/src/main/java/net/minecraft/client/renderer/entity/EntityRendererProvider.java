// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an entity renderer from the context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Minecraft minecraft;

        /**
         * Takes only the client and fetches each service from it on every call, whereas
         * Minecraft's Context is built from the dispatcher, renderers, model set and font
         * directly.
         */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return minecraft.getEntityModels().bakeLayer(layer);
        }

        public ModelManager getModelManager() {
            return minecraft.getModelManager();
        }

        public ItemRenderer getItemRenderer() {
            return minecraft.getItemRenderer();
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return minecraft.getEntityRenderDispatcher();
        }

        public Font getFont() {
            return minecraft.font;
        }
    }
}
