// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes model layers into (empty) parts.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart(layer);
    }
}
