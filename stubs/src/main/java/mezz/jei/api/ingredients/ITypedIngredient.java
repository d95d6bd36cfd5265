// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient: an ingredient together with its type.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    /** The ingredient if it is an item stack. */
    Optional<ItemStack> getItemStack();
}
