// Stand-in for JEI's mezz.jei.api.recipe.IRecipeManager: looks up categories, recipes and catalysts and builds recipe layouts.
package mezz.jei.api.recipe;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.drawable.IScalableDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeManager {
    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
            IFocusGroup focusGroup, IScalableDrawable background, int borderPadding);

    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType);

    IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType);
}
