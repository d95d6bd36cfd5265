// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: hands out (empty) baked models; remembers extra models registered.
package net.minecraft.client.resources.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModelManager {
    private static final BakedModel EMPTY = new BakedModel() {};
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();

    public BakedModel getModel(ModelResourceLocation id) {
        return EMPTY;
    }

    /** Extra standalone models (ModelEvent.RegisterAdditional). */
    public Set<ModelResourceLocation> additionalModels() {
        return additional;
    }
}
