/*
 * Runs at the head of the selector that tests whether an entity can wear a given armor stack. When
 * the entity is a player and ItemRules blocks that stack for them, the test returns false and
 * vanilla's check is skipped. Other entities and stacks that are not blocked go through the
 * vanilla test unchanged.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.ItemRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps dispensers from equipping a player with armor the player is blocked from using. */
@Mixin(targets = "net.minecraft.world.entity.EntitySelector$MobCanWearArmorEntitySelector")
public abstract class DispenserArmorMixin {

    /**
     * Armor stack the selector was built with; it is checked against the candidate player.
     */
    @Shadow @Final private ItemStack itemStack;

    @Inject(method = "test(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void velvevo$blockLocked(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof Player p && ItemRules.isBlocked(p, itemStack)) {
            cir.setReturnValue(false);
        }
    }
}
