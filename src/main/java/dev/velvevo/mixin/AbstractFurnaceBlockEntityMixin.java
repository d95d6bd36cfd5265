/*
 * Cancels each server tick of a furnace, smoker or blast furnace whose block BlockRules marks as
 * disabled. Nothing in that tick runs, so cooking progress and burn time stay where they were.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.BlockRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A disabled furnace (smoker, blast furnace) does not run (block rules). */
@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class AbstractFurnaceBlockEntityMixin {

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void velvevo$disabled(Level level, BlockPos pos, BlockState state,
            AbstractFurnaceBlockEntity furnace, CallbackInfo ci) {
        // The rule is checked on every tick, so a furnace whose block is enabled again resumes on
        // its next tick.
        if (BlockRules.isDisabled(state.getBlock())) ci.cancel();
    }
}
