// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin: the built-in Steve skin.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {}

    public static ResourceLocation getDefaultTexture() {
        return STEVE;
    }
}
