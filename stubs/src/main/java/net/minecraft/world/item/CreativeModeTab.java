// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a titled list of item stacks built by a generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/**
 * Builds a tab's contents by running its generator and then the mod hook, and sends each non-empty
 * stack to the tab list, the search list or both according to its visibility. Unlike Minecraft, it
 * keeps items that the enabled feature flags turn off. It also accepts a stack that is already in
 * the tab, where Minecraft throws.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private List<ItemStack> displayItems = new ArrayList<>();
    private List<ItemStack> searchTabDisplayItems = new ArrayList<>();
    private ItemStack iconItemStack;

    CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator generator, Type type) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.displayItemsGenerator = generator;
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public Type getType() {
        return type;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return searchTabDisplayItems;
    }

    public boolean contains(ItemStack stack) {
        return displayItems.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
    }

    /** Runs the generator, then lets mods add (see {@link CreativeModeTabs#buildContentsHook}). */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> tab = new ArrayList<>();
        List<ItemStack> search = new ArrayList<>();
        Output output = (stack, visibility) -> {
            if (stack.isEmpty()) return;
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) tab.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) search.add(stack);
        };
        displayItemsGenerator.accept(parameters, output);
        CreativeModeTabs.postBuildContents(this, stack -> output.accept(stack));
        displayItems = tab;
        searchTabDisplayItems = search;
    }

    void setSearchItems(List<ItemStack> items) {
        displayItems = new ArrayList<>(items);
        searchTabDisplayItems = new ArrayList<>(items);
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }

    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private Type type = Type.CATEGORY;

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        Builder type(Type type) {
            this.type = type;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator, type);
        }
    }
}
