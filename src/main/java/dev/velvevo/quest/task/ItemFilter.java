package dev.velvevo.quest.task;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Shared item matching: a task's optional {@code #namespace:tag} string
 * widens the exact-item match to a whole item tag; empty means the classic
 * exact-item comparison.
 */
public final class ItemFilter {

    private ItemFilter() {}

    /** @param item the task's item prototype (used when {@code tag} is empty) */
    public static boolean matches(ItemStack stack, ItemStack item, String tag) {
        // An empty stack never matches, not even a tag filter.
        if (stack.isEmpty()) return false;
        if (!tag.isEmpty()) {
            // The leading # is optional here. An unparsable tag yields false instead of throwing.
            ResourceLocation rl = ResourceLocation.tryParse(tag.startsWith("#") ? tag.substring(1) : tag);
            return rl != null && stack.is(TagKey.create(Registries.ITEM, rl));
        }
        // Compares item type only, not count or components.
        return ItemStack.isSameItem(stack, item);
    }

    /**
     * Holder variant: a {@code #} prefix matches a tag of the given registry,
     * otherwise the holder's exact registry id must match.
     *
     * @param target the task's tag or id
     */
    public static <T> boolean matchesHolder(Holder<T> holder, ResourceKey<? extends Registry<T>> registry, String target) {
        // Unlike matches, text without # is an exact id, never a tag.
        if (target.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(target.substring(1));
            return rl != null && holder.is(TagKey.create(registry, rl));
        }
        ResourceLocation rl = ResourceLocation.tryParse(target);
        // Holders that carry no registry key never match an id.
        return rl != null && holder.unwrapKey().map(k -> k.location().equals(rl)).orElse(false);
    }

    public static TagKey<Item> itemTag(String tag) {
        // ResourceLocation.parse throws on malformed input, unlike the tryParse used by the
        // matchers.
        return TagKey.create(Registries.ITEM, ResourceLocation.parse(tag.startsWith("#") ? tag.substring(1) : tag));
    }
}
