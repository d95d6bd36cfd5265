// Stand-in for JEI's mezz.jei.api.recipe.IRecipeCatalystLookup: a query for the catalysts (e.g. furnace) of one recipe type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IRecipeCatalystLookup {
    IRecipeCatalystLookup includeHidden();

    Stream<ITypedIngredient<?>> get();
}
