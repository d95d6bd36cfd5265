/*
 * Cancels NeoForge's lookup of an item handler at a world position whenever the block there is
 * disabled by BlockRules, returning an empty result so no handler is found. The double coordinates
 * are first turned into a block position. For blocks that are allowed the injection sets nothing
 * and the original lookup continues as usual.
 */
package dev.velvevo.mixin;

import com.mojang.datafixers.util.Pair;

import dev.velvevo.recipe.BlockRules;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.VanillaInventoryCodeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides the item handler of disabled blocks: {@code getItemHandlerAt} returns empty
 * when the block at the position is disabled.
 */
@Mixin(value = VanillaInventoryCodeHooks.class, remap = false)
public abstract class VanillaInventoryCodeHooksMixin {

    @Inject(method = "getItemHandlerAt", at = @At("HEAD"), cancellable = true)
    private static void velvevo$blockDisabled(
            Level level, double x, double y, double z, Direction side,
            CallbackInfoReturnable<Optional<Pair<IItemHandler, Object>>> cir) {
        // containing floors each coordinate: (3.5, -0.2, 7.9) becomes block (3, -1, 7).
        BlockPos pos = BlockPos.containing(x, y, z);
        if (BlockRules.isDisabled(level.getBlockState(pos).getBlock())) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
