/*
 * Registers the recipe editor menu type under velvevo:recipe_editor.
 */
package dev.velvevo.registry;

import dev.velvevo.menu.RecipeEditorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers Velvevo menu types. */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "velvevo");

    /**
     * IMenuTypeExtension.create builds the client-side menu through RecipeEditorMenu::fromNetwork,
     * which receives extra data the server sends when opening it.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RecipeEditorMenu>> RECIPE_EDITOR =
            MENUS.register("recipe_editor",
                    () -> IMenuTypeExtension.create(RecipeEditorMenu::fromNetwork));

    private ModMenus() {}
}
