// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a registered kind of menu with its client-side factory.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting", CraftingMenu::new);
    public static final MenuType<EnchantmentMenu> ENCHANTMENT = register("enchantment", EnchantmentMenu::new);
    public static final MenuType<AnvilMenu> ANVIL = register("anvil", AnvilMenu::new);
    public static final MenuType<FurnaceMenu> FURNACE = register("furnace", FurnaceMenu::new);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(name), new MenuType<>(constructor));
    }

    /** Builds the (client-side) menu for an id and the local player's inventory. */
    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** Builds the client-side menu from the extra data the server wrote when opening it (NeoForge menus). */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor.create(containerId, inventory, extraData);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);

        /** With extra data; NeoForge's IContainerFactory overrides this (plain suppliers ignore the data). */
        default T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
            return create(containerId, inventory);
        }
    }
}
