// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentInstance: an enchantment at a level (e.g. a table offer).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public class EnchantmentInstance {
    public final Holder<Enchantment> enchantment;
    public final int level;

    public EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }
}
