// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: the vanilla model layer ids the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only six player layers here; Minecraft's class defines layers for many other models.
 */
public final class ModelLayers {
    private ModelLayers() {}

    public static final ModelLayerLocation PLAYER = layer("player", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = layer("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = layer("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = layer("player_slim", "main");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = layer("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = layer("player_slim", "outer_armor");

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
