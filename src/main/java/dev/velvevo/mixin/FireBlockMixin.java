/*
 * Keeps fire out of fire-protected claims through two hooks on FireBlock. Burning away a block at
 * a protected position is cancelled. The ignite odds of a protected position are forced to zero,
 * so fire does not spread into it. Both hooks run at HEAD and ask Territory.fireProtected about
 * the position.
 */
package dev.velvevo.mixin;

import dev.velvevo.territory.Territory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fire neither burns a block of a fire-protected claim nor spreads into one (Territory.fireProtected). */
@Mixin(FireBlock.class)
public abstract class FireBlockMixin {

    /**
     * The full descriptor pins the overload that may burn away the block at pos.
     */
    @Inject(method = "checkBurnOut(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;ILnet/minecraft/util/RandomSource;ILnet/minecraft/core/Direction;)V",
            at = @At("HEAD"), cancellable = true)
    private void velvevo$protectBurn(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face,
            CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method, so a protected block is neither removed nor
        // replaced by fire.
        if (Territory.fireProtected(level, pos)) ci.cancel();
    }

    /**
     * getIgniteOdds rates how readily fire takes hold at a position.
     */
    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I",
            at = @At("HEAD"), cancellable = true)
    private void velvevo$protectSpread(LevelReader level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Territory.fireProtected needs a Level, so a LevelReader that is not one keeps vanilla's
        // odds.
        if (level instanceof Level l && Territory.fireProtected(l, pos)) cir.setReturnValue(0);
    }
}
