// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: the slots of a recipe layout.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
