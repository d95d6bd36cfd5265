// Stand-in for Create's com.simibubi.create.content.kinetics.base.ShaftRenderer: renders a kinetic block's shaft (draws nothing here).
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class ShaftRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    public ShaftRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Draws nothing in this stub; Create's ShaftRenderer draws the rotating shaft model.
     */
    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
    }
}
