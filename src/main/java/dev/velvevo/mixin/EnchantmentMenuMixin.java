/*
 * Remembers the menu's server player when the menu is built, then passes every enchantment list
 * the table computes through WorldRules.filterOffers for that player. Every place in the menu that
 * asks for a list gets the filtered one, so what the player is offered and what gets applied both
 * come from that filter.
 */
package dev.velvevo.mixin;

import dev.velvevo.recipe.WorldRules;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The enchanting table offers no enchantment its player may not have (enchantment rules, WorldRules.filterOffers). */
@Mixin(EnchantmentMenu.class)
public abstract class EnchantmentMenuMixin {

    /**
     * Null when the menu belongs to a player who is not a ServerPlayer, for example on the client.
     */
    @Unique
    private @Nullable ServerPlayer velvevo$player;

    /**
     * The descriptor pins the constructor that takes an id, the player inventory and a
     * ContainerLevelAccess. RETURN sets the field once that constructor has finished.
     */
    @Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V",
            at = @At("RETURN"))
    private void velvevo$keepPlayer(int containerId, Inventory playerInventory, ContainerLevelAccess access, CallbackInfo ci) {
        velvevo$player = playerInventory.player instanceof ServerPlayer sp ? sp : null;
    }

    @Inject(method = "getEnchantmentList", at = @At("RETURN"), cancellable = true)
    private void velvevo$filterOffers(RegistryAccess registryAccess, ItemStack stack, int slot, int cost,
            CallbackInfoReturnable<List<EnchantmentInstance>> cir) {
        // Wraps vanilla's finished list; the filtered list replaces it as the return value, with
        // the stored player, possibly null, passed along.
        cir.setReturnValue(WorldRules.filterOffers(cir.getReturnValue(), velvevo$player));
    }
}
