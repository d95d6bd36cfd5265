// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: one recipe slot's ingredients and role.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    RecipeIngredientRole getRole();

    Optional<ItemStack> getDisplayedItemStack();
}
