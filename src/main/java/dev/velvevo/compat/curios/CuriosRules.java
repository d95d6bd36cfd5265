package dev.velvevo.compat.curios;

import dev.velvevo.recipe.ItemRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioCanEquipEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Item restrictions for Curios accessory slots: blocked items can't be equipped and are bounced
 * back out if they end up in a slot anyway.
 */
public final class CuriosRules {

    private CuriosRules() {}

    /** Prevent equipping a blocked item at all (the slot rejects it outright). */
    public static void init() {
        // Registering here makes the slot itself refuse the item. check() only clears items that
        // are already in a slot.
        NeoForge.EVENT_BUS.addListener(CuriosRules::onCanEquip);
    }

    private static void onCanEquip(CurioCanEquipEvent e) {
        // Only players are checked. Any other entity wearing curios is never blocked here.
        if (e.getEntity() instanceof Player p && ItemRules.isBlocked(p, e.getStack())) {
            // FALSE denies the equip. Otherwise the result is left as other listeners set it.
            e.setEquipResult(TriState.FALSE);
        }
    }

    /** Every stack in the player's curio slots (empty ones included). */
    public static java.util.List<ItemStack> worn(ServerPlayer p) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        CuriosApi.getCuriosInventory(p).ifPresent(inv -> inv.getCurios().forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) out.add(stacks.getStackInSlot(i));
        }));
        return out;
    }

    /** Bounce out any blocked item that ended up in a curio slot (hotbar swaps, etc.). */
    public static void check(ServerPlayer p) {
        CuriosApi.getCuriosInventory(p).ifPresent(inv ->
                inv.getCurios().forEach((id, handler) -> {
                    IDynamicStackHandler stacks = handler.getStacks();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        ItemStack s = stacks.getStackInSlot(i);
                        String reason = ItemRules.blockedReason(p, s);
                        if (reason != null) {
                            // The copy is taken before the slot is cleared. The player gets the
                            // item back without it also staying in the slot.
                            ItemStack copy = s.copy();
                            stacks.setStackInSlot(i, ItemStack.EMPTY);
                            ItemRules.giveBack(p, copy, reason);
                        }
                    }
                }));
    }
}
