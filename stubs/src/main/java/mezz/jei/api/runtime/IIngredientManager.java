// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager: finds the helper for an ingredient type.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType);
}
