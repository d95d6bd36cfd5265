/*
 * After vanilla fills the crafting result for a changed grid, this empties the result again when
 * RecipeOverrides.canCraft refuses the recipe for the server player. It then resyncs the menu, so
 * the client stops showing the item.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.RecipeOverrides;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A recipe the player may not craft yet (lock or event, see RecipeOverrides.canCraft) gives no result. */
@Mixin(CraftingMenu.class)
public abstract class CraftingMenuMixin {

    /**
     * TAIL runs after vanilla has placed the result and recorded the recipe, so clearing here
     * overrides what vanilla produced.
     */
    @Inject(method = "slotChangedCraftingGrid", at = @At("TAIL"))
    private static void velvevo$checkLock(AbstractContainerMenu menu, Level level, Player player,
            CraftingContainer craftSlots, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipe,
            CallbackInfo ci) {
        // Client-side menus are left alone. A null recipe means nothing matched, so there is
        // nothing to check.
        if (player instanceof ServerPlayer sp && resultSlots.getRecipeUsed() != null
                && !RecipeOverrides.canCraft(sp, resultSlots.getRecipeUsed())) {
            // Slot 0 is the result container's only slot.
            resultSlots.setItem(0, ItemStack.EMPTY);
            // Pushes the emptied slot to the client, which was sent the filled result earlier in
            // the same method.
            menu.broadcastChanges();
        }
    }
}
