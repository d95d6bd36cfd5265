// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer: the one-slot crafting output, remembering the recipe used.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.jetbrains.annotations.Nullable;

public class ResultContainer implements Container, RecipeCraftingHolder {
    private ItemStack item = ItemStack.EMPTY;
    @Nullable
    private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return item;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        item = stack;
    }

    /** Taking from the result takes the whole stack. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack out = item;
        item = ItemStack.EMPTY;
        return out;
    }

    @Override
    public void setRecipeUsed(@Nullable RecipeHolder<?> recipe) {
        this.recipeUsed = recipe;
    }

    @Nullable
    @Override
    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}
