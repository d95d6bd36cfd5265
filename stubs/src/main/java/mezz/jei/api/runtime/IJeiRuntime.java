// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime: access to JEI's helpers, recipes and ingredients while it runs.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IJeiHelpers getJeiHelpers();

    IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();
}
