package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Durability/enchantment-state gate: the item only counts when every set
 * filter passes. All filters default to "no restriction".
 *
 * <ul>
 *   <li>{@code min_durability} (0..100): the remaining-durability percentage
 *       must be at least this; non-damageable items count as 100%.</li>
 *   <li>{@code enchant}: {@code any} ignores enchantments, {@code enchanted}
 *       requires at least one, {@code plain} forbids any (reading the
 *       enchantments component, or the stored-enchantments component when
 *       the former is empty), and {@code specific} requires every entry of
 *       {@code enchantments}.</li>
 *   <li>{@code name}: optional custom-name match ({@code minecraft:custom_name}),
 *       case-sensitive; empty = no restriction.</li>
 * </ul>
 */
public record ItemConditions(int minDurability, String enchant, Map<String, Integer> enchantments,
                             String name) {
    public static final String ANY = "any";
    public static final String ENCHANTED = "enchanted";
    public static final String PLAIN = "plain";
    public static final String SPECIFIC = "specific";

    public static final ItemConditions NONE = new ItemConditions(0, ANY, Map.of(), "");

    public static final Codec<ItemConditions> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("min_durability", 0).forGetter(ItemConditions::minDurability),
        Codec.STRING.optionalFieldOf("enchant", ANY).forGetter(ItemConditions::enchant),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("enchantments", Map.of()).forGetter(ItemConditions::enchantments),
        Codec.STRING.optionalFieldOf("name", "").forGetter(ItemConditions::name)
    ).apply(i, ItemConditions::new));

    /**
     * Normalizes every instance, whether decoded or built directly. Durability is clamped to
     * 0..100 (150 becomes 100), and an unknown or null enchant falls back to any.
     */
    public ItemConditions {
        minDurability = Math.max(0, Math.min(100, minDurability));
        enchant = enchant == null || !List.of(ANY, ENCHANTED, PLAIN, SPECIFIC).contains(enchant) ? ANY : enchant;
        // Map.copyOf makes the map immutable, and it throws on null keys or values inside the map.
        enchantments = Map.copyOf(enchantments == null ? Map.of() : enchantments);
        name = name == null ? "" : name;
    }

    /** True when this gate restricts nothing. */
    public boolean isNone() {
        // The enchantments map is not checked here. With enchant set to any, the map never
        // matters, so such a gate counts as none.
        return minDurability <= 0 && ANY.equals(enchant) && name.isBlank();
    }

    /** Enchantments table source: regular enchants first, stored (book) second. */
    public static ItemEnchantments enchantmentsOf(ItemStack stack) {
        ItemEnchantments e = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        // Stored enchantments are read only when regular ones are empty, so an enchanted book
        // counts as enchanted.
        if (e.isEmpty()) e = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return e;
    }

    /** Remaining durability in percent; items without durability count as 100%. */
    public static int durabilityPercent(ItemStack stack) {
        if (!stack.isDamageableItem() || stack.getMaxDamage() <= 0) return 100;
        // The remaining fraction is floored. With max 250 and 100 damage, 150 * 100 / 250 = 60%.
        // One point left of 250 gives 0%.
        return (int) Math.floor((stack.getMaxDamage() - stack.getDamageValue()) * 100.0 / stack.getMaxDamage());
    }

    public boolean matches(ItemStack stack) {
        if (isNone()) return true;
        // A minimum of zero skips the durability check entirely.
        if (minDurability > 0 && durabilityPercent(stack) < minDurability) return false;

        ItemEnchantments ench = enchantmentsOf(stack);
        switch (enchant) {
            case ENCHANTED -> { if (ench.isEmpty()) return false; }
            case PLAIN -> { if (!ench.isEmpty()) return false; }
            case SPECIFIC -> {
                // Each requirement needs an enchantment with the same full id at the required
                // level or higher. An empty map passes.
                for (Map.Entry<String, Integer> req : enchantments.entrySet()) {
                    boolean found = false;
                    for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
                        // Holders without a registry key never satisfy a requirement.
                        Optional<ResourceKey<Enchantment>> key = e.getKey().unwrapKey();
                        if (key.isPresent()
                            && key.get().location().toString().equals(req.getKey())
                            && e.getIntValue() >= req.getValue()) {
                            found = true;
                        }
                    }
                    if (!found) return false;
                }
            }
            default -> { }
        }

        // A blank name, including whitespace only, means no restriction.
        if (!name.isBlank()) {
            Component custom = stack.get(DataComponents.CUSTOM_NAME);
            // The rendered text must match exactly, case included. A stack without a custom name
            // fails.
            if (custom == null || !custom.getString().equals(name)) return false;
        }
        return true;
    }
}
