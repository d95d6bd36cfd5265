/*
 * Counts each craft result taken from a result slot against the craft limits in RecipeLimits. Only
 * server players count, and only when the slot's container reports the recipe it used.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.RecipeLimits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts crafts taken from a result slot against the recipe craft limits. */
@Mixin(ResultSlot.class)
public abstract class ResultSlotMixin {
    @Inject(method = "onTake", at = @At("HEAD"))
    private void velvevo$countCraft(Player player, ItemStack stack, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp)) return;
        // The cast through Object reaches Slot's container field, since this mixin class does not
        // extend Slot in source.
        if (((Slot) (Object) this).container instanceof RecipeCraftingHolder holder) {
            RecipeHolder<?> recipe = holder.getRecipeUsed();
            // With no recorded recipe, nothing is counted.
            if (recipe != null) RecipeLimits.onCrafted(sp, recipe);
        }
    }
}
