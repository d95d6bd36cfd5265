// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: reading and writing a stack's enchantments.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Enchanted books keep theirs as stored enchantments, everything else as enchantments. */
    public static DataComponentType<ItemEnchantments> getComponentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(getComponentType(stack), enchantments);
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = getComponentType(stack);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(m);
        ItemEnchantments result = m.toImmutable();
        stack.set(type, result);
        return result;
    }

    /** The level in effect: the stack's own enchantments after GetEnchantmentLevelEvent listeners ran. */
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return getEnchantmentsWithEvents(stack).getLevel(enchantment);
    }

    /** The stack's (non-stored) enchantments after GetEnchantmentLevelEvent listeners ran. */
    public static ItemEnchantments getEnchantmentsWithEvents(ItemStack stack) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getTagEnchantments());
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(stack, m));
        return m.toImmutable();
    }
}
