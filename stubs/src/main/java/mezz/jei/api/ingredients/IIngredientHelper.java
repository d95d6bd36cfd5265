// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientHelper: per-type ingredient information.
package mezz.jei.api.ingredients;

import net.minecraft.resources.ResourceLocation;

public interface IIngredientHelper<V> {
    ResourceLocation getResourceLocation(V ingredient);
}
