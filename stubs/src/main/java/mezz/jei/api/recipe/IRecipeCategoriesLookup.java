// Stand-in for JEI's mezz.jei.api.recipe.IRecipeCategoriesLookup: a query for recipe categories.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    IRecipeCategoriesLookup includeHidden();

    Stream<IRecipeCategory<?>> get();
}
