// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: a data-driven enchantment (name, max level, exclusivity).
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * @param description  display name
 * @param maxLevel     highest regular level
 * @param curse        shown in red
 * @param exclusiveSet ids of enchantments this one cannot be combined with
 * @param supported    the stacks it can be applied to
 */
public record Enchantment(Component description, int maxLevel, boolean curse, Set<ResourceLocation> exclusiveSet,
                          Predicate<ItemStack> supported) {
    /** An enchantment by id, resolved in the (shared) enchantment registry. */
    public static final Codec<Holder<Enchantment>> CODEC = BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT).holderByNameCodec();

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchant(ItemStack stack) {
        return supported.test(stack);
    }

    /** The name with the level as a roman numeral (left out for single-level enchantments at level 1). */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        name.withStyle(enchantment.value().curse() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    /** Different enchantments that do not exclude each other. */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        if (a.equals(b) || a.value() == b.value()) return false;
        ResourceLocation ia = a.unwrapKey().map(k -> k.location()).orElse(null);
        ResourceLocation ib = b.unwrapKey().map(k -> k.location()).orElse(null);
        return (ib == null || !a.value().exclusiveSet().contains(ib)) && (ia == null || !b.value().exclusiveSet().contains(ia));
    }
}
