// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: model id + variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, STANDALONE_VARIANT);
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
