// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: a baked model (no quads).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    /** NeoForge: applies the display transform for {@code context}; the stand-in has none. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        return this;
    }
}
