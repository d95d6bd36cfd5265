/*
 * Makes an armour slot refuse a stack when the slot's owner is a player whom ItemRules blocks from
 * that item. The check runs before vanilla's own placement test.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.ItemRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** An armour slot refuses armour its player is blocked from using (item rules). */
@Mixin(targets = "net.minecraft.world.inventory.ArmorSlot")
public abstract class ArmorSlotMixin {

    /**
     * The entity the vanilla slot belongs to.
     */
    @Shadow @Final private LivingEntity owner;

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void velvevo$blockLocked(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue cancels with false. Non-player owners and unblocked stacks fall through,
        // and vanilla's check still decides them.
        if (owner instanceof Player p && ItemRules.isBlocked(p, stack)) cir.setReturnValue(false);
    }
}
