package dev.velvevo.compat.jei;

import dev.velvevo.client.screen.RecipeEditorScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * JEI plugin: keeps hold of the JEI runtime for the recipe previews and keeps JEI's overlay off
 * the recipe editor screen.
 */
@JeiPlugin
public class VelvevoJeiPlugin implements IModPlugin {

    /** The live JEI runtime, or null when it isn't available. */
    static @Nullable IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        // Resolves to "velvevo:jei". JEI identifies this plugin by it.
        return ResourceLocation.fromNamespaceAndPath("velvevo", "jei");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Registered against RecipeEditorScreen only, so other screens keep JEI's overlay.
        registration.addGuiContainerHandler(RecipeEditorScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(RecipeEditorScreen screen) {
                // Claim the whole screen so JEI's overlay stays out of the editor.
                return List.of(new Rect2i(0, 0, screen.width, screen.height));
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Categories and catalysts cached from an earlier runtime would be stale, so they are
        // cleared.
        runtime = jeiRuntime;
        JeiPreview.clearCache();
    }

    @Override
    public void onRuntimeUnavailable() {
        // With runtime null, available() is false and every JeiPreview lookup returns null, EMPTY
        // or false.
        runtime = null;
        JeiPreview.clearCache();
    }
}
