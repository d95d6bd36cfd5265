// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.DataComponentIngredient: an ingredient matching an item with (at least) given components.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class DataComponentIngredient {
    /** strict: the components must be exactly the stack's changes; else at least them. */
    public static Ingredient of(boolean strict, ItemStack stack) {
        return Ingredient.ofComponents(strict, stack);
    }
}
