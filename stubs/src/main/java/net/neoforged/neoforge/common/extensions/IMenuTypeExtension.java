// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: menu types whose client menu is built from extra data.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IMenuTypeExtension {
    /** A menu type whose client-side menu is made by the factory from the data the server wrote. */
    static <T extends AbstractContainerMenu> MenuType<T> create(ContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }

    /** Builds a menu from the extra data (NeoForge's IContainerFactory). */
    @FunctionalInterface
    interface ContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
        @Override
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData);

        @Override
        default T create(int containerId, Inventory inventory) {
            return create(containerId, inventory, null);
        }
    }
}
