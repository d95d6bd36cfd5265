// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ThrownItemRenderer: renders a thrown item entity (draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Draws nothing, whereas Minecraft renders the item as a camera-facing sprite.
 */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }
}
