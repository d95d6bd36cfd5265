// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: per-type entity renderer; draws nothing but keeps the name-tag hook.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always true in this stub, whereas Minecraft also checks the entity's distance from the
        // camera and whether it lies inside the frustum.
        return true;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (entity.hasCustomName() && entity.isCustomNameVisible()) renderNameTag(entity, entity.getDisplayName(), poseStack, buffer, packedLight, partialTick);
    }

    /**
     * Draws nothing here, whereas Minecraft draws the name text above the entity.
     */
    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer,
                                 int packedLight, float partialTick) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
