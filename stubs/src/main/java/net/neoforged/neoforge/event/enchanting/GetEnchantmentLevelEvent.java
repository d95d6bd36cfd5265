// Stand-in for NeoForge's net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent: enchantment levels of a stack are being read; listeners may change them.
package net.neoforged.neoforge.event.enchanting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;

public class GetEnchantmentLevelEvent extends Event {
    private final ItemStack stack;
    private final ItemEnchantments.Mutable enchantments;

    public GetEnchantmentLevelEvent(ItemStack stack, ItemEnchantments.Mutable enchantments) {
        this.stack = stack;
        this.enchantments = enchantments;
    }

    /** The levels in effect; the caller reads them back after posting. */
    public ItemEnchantments.Mutable getEnchantments() {
        return enchantments;
    }
}
