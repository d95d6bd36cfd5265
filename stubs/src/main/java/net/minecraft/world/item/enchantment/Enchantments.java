// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: keys of vanilla enchantments; loading the class registers them in the shared enchantment registry.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/**
 * Loading this class registers these enchantments in the shared registry; Minecraft's class holds
 * only keys, and enchantments come from data packs.
 */
public final class Enchantments {
    /**
     * Applicability is tested by item class here; Minecraft uses item tags.
     */
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5,
            s -> s.getItem() instanceof SwordItem || s.getItem() instanceof AxeItem);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5, s -> s.getItem() instanceof DiggerItem);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3, ItemStack::isDamageableItem);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1, s -> s.getItem() instanceof DiggerItem, "fortune");
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3, s -> s.getItem() instanceof DiggerItem, "silk_touch");

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String name, int maxLevel, Predicate<ItemStack> supported, String... exclusive) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        Set<ResourceLocation> ex = new java.util.HashSet<>();
        for (String e : exclusive) ex.add(ResourceLocation.withDefaultNamespace(e));
        Enchantment enchantment = new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel, false, Set.copyOf(ex), supported);
        Registry.register(BuiltInRegistries.getOrCreate(Registries.ENCHANTMENT), key, enchantment);
        return key;
    }
}
