// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory: a JEI recipe category.
package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;

public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
}
