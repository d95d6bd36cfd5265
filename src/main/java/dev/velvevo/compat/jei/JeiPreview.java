package dev.velvevo.compat.jei;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.drawable.IScalableDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * Recipe-type-agnostic preview for the editor: ask JEI for the recipe's layout, draw it, and
 * capture its slot placement so overlays can be drawn on top. The only type-specific part is the
 * category lookup, done by recipe type.
 */
public final class JeiPreview {

    /** Where a slot sits in the rendered layout, plus the ingredient ids inside it. */
    public record SlotInfo(int x, int y, int w, int h, int role, Set<ResourceLocation> ids, ItemStack shown) {}

    /** Handle on the rendered layout. */
    public interface Drawer {
        void draw(GuiGraphics g, int mouseX, int mouseY);

        void tick();
    }

    /** A rendered preview: its drawer, position, size and slots. */
    public record Result(Drawer drawer, int x, int y, int width, int height, List<SlotInfo> slots) {}

    private JeiPreview() {}

    /**
     * Built lazily by ensureIndex(). Null means it is rebuilt on next use.
     */
    private static @Nullable Map<RecipeType<?>, IRecipeCategory<?>> index;

    /** Drop the cached category map (JEI runtime change / reload). */
    static void clearCache() {
        index = null;
        // Cached catalysts come from the category index, so they are dropped together with it.
        CATALYSTS.clear();
    }

    /** Whether JEI's runtime is up at all. */
    public static boolean available() {
        return VelvevoJeiPlugin.runtime != null;
    }

    /** The rendered preview for {@code holder}, or null when JEI can't draw that recipe type. */
    @SuppressWarnings("unchecked")
    public static @Nullable Result create(RecipeHolder<?> holder) {
        IJeiRuntime rt = VelvevoJeiPlugin.runtime;
        if (rt == null) {
            return null;
        }
        try {
            // Raw type, because the category's generic recipe type can't be matched to the
            // wildcard holder.
            IRecipeCategory category = categoryFor(rt, holder);
            if (category == null) {
                return null;
            }
            IFocusGroup focus = rt.getJeiHelpers().getFocusFactory().getEmptyFocusGroup();
            IScalableDrawable none = (g, x, y, w, h) -> {
                // No background behind the preview.
            };
            Optional<IRecipeLayoutDrawable<?>> opt =
                    rt.getRecipeManager().createRecipeLayoutDrawable(category, holder, focus, none, 0);
            if (opt.isEmpty()) {
                return null;
            }
            IRecipeLayoutDrawable<?> layout = opt.get();
            // Pinned at 0,0 so the rect and the probed slot bounds share one origin. Result always
            // reports x = y = 0.
            layout.setPosition(0, 0);
            Rect2i rect = layout.getRect();

            List<SlotInfo> slots = new ArrayList<>();
            for (IRecipeSlotView view : layout.getRecipeSlotsView().getSlotViews()) {
                if (!(view instanceof IRecipeSlotDrawable slot)) {
                    continue;
                }
                // Every ingredient the slot can show, as registry ids.
                Set<ResourceLocation> ids = new LinkedHashSet<>();
                view.getAllIngredients().forEach(ti -> {
                    ResourceLocation id = idOf(rt, ti);
                    if (id != null) {
                        ids.add(id);
                    }
                });
                if (ids.isEmpty()) {
                    continue;
                }
                // Slot bounds are found by probing the slot's own hover test.
                int[] r = bounds(slot, rect.getWidth(), rect.getHeight());
                if (r == null) {
                    continue;
                }
                // Role: 1 = input, 2 = output, 0 = anything else; catalyst slots are left out.
                int role = view.getRole() == RecipeIngredientRole.INPUT ? 1
                        : view.getRole() == RecipeIngredientRole.OUTPUT ? 2 : 0;
                // Role is worked out first, but catalyst slots are dropped before being stored. So
                // role 0 covers only the remaining roles.
                if (view.getRole() == RecipeIngredientRole.CATALYST) {
                    continue;
                }
                slots.add(new SlotInfo(r[0], r[1], r[2], r[3], role, ids,
                        view.getDisplayedItemStack().orElse(ItemStack.EMPTY)));
            }
            Drawer drawer = new Drawer() {
                @Override
                public void draw(GuiGraphics g, int mouseX, int mouseY) {
                    layout.drawRecipe(g, mouseX, mouseY);
                }

                @Override
                public void tick() {
                    layout.tick();
                }
            };
            return new Result(drawer, 0, 0, rect.getWidth(), rect.getHeight(), slots);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static @Nullable ResourceLocation idOf(IJeiRuntime rt, ITypedIngredient ti) {
        try {
            return rt.getIngredientManager().getIngredientHelper(ti.getType())
                    .getResourceLocation(ti.getIngredient());
        } catch (Throwable t) {
            return null;
        }
    }

    private static @Nullable IRecipeCategory<?> categoryFor(IJeiRuntime rt, RecipeHolder<?> holder) {
        ensureIndex(rt);
        // ensureIndex() has just made index non-null.
        return index.get(holder.value().getType());
    }

    private static void ensureIndex(IJeiRuntime rt) {
        if (index == null) {
            Map<RecipeType<?>, IRecipeCategory<?>> map = new HashMap<>();
            List<IRecipeCategory<?>> categories = rt.getRecipeManager()
                    .createRecipeCategoryLookup().includeHidden().get().toList();
            for (IRecipeCategory<?> cat : categories) {
                // Only the categories whose recipes are RecipeHolders.
                if (!RecipeHolder.class.isAssignableFrom(cat.getRecipeType().getRecipeClass())) {
                    continue;
                }
                List<?> recipes = rt.getRecipeManager().createRecipeLookup(cat.getRecipeType())
                        .includeHidden().get().limit(8L).toList();
                for (Object o : recipes) {
                    if (o instanceof RecipeHolder<?> h) {
                        RecipeType<?> type = h.value().getType();
                        // The first category found keeps a recipe type, unless a later one's uid
                        // equals the type's registry id.
                        ResourceLocation typeId =
                                BuiltInRegistries.RECIPE_TYPE.getKey(type);
                        IRecipeCategory<?> existing = map.get(type);
                        boolean exact = typeId != null
                                && typeId.equals(cat.getRecipeType().getUid());
                        // A later category replaces an earlier one only when its uid equals the
                        // type's registry id. Among several exact matches, the last one wins.
                        if (existing == null || exact) {
                            map.put(type, cat);
                        }
                        // The first RecipeHolder decides the category's type, so the rest of the
                        // sample is ignored.
                        break;
                    }
                }
            }
            index = map;
            // A freshly built index invalidates every cached catalyst.
            CATALYSTS.clear();
        }
    }

    /** The first catalyst item JEI lists for {@code recipeType}, cached per type. Empty when JEI
     *  isn't running, the type is unknown, or it has no catalyst. */
    public static ItemStack catalyst(ResourceLocation recipeType) {
        IJeiRuntime rt = VelvevoJeiPlugin.runtime;
        if (rt == null) {
            return ItemStack.EMPTY;
        }
        try {
            ensureIndex(rt);
            ItemStack hit = CATALYSTS.get(recipeType);
            if (hit != null) {
                return hit;
            }
            ItemStack found = ItemStack.EMPTY;
            // An unknown id gives a null type, which caches and returns EMPTY.
            RecipeType<?> type = BuiltInRegistries.RECIPE_TYPE.get(recipeType);
            IRecipeCategory<?> cat = type == null ? null : index.get(type);
            if (cat != null) {
                found = rt.getRecipeManager().createRecipeCatalystLookup(cat.getRecipeType())
                        .includeHidden().get()
                        .map(ing -> ing.getItemStack().orElse(ItemStack.EMPTY))
                        .filter(s -> !s.isEmpty())
                        .findFirst().orElse(ItemStack.EMPTY);
            }
            // Empty results are cached too, so a type without a catalyst isn't looked up again
            // until clearCache().
            CATALYSTS.put(recipeType, found.copyWithCount(1));
            return found;
        } catch (Throwable t) {
            return ItemStack.EMPTY;
        }
    }

    private static final java.util.Map<ResourceLocation, ItemStack> CATALYSTS =
            new java.util.HashMap<>();

    /** Whether JEI has a category that can render {@code holder}. */
    public static boolean supports(RecipeHolder<?> holder) {
        IJeiRuntime rt = VelvevoJeiPlugin.runtime;
        if (rt == null) {
            return false;
        }
        try {
            return categoryFor(rt, holder) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Pixel bounds {x, y, w, h} of the slot, found by probing its hover test over the layout plus
     * a 2px margin. Null when no pixel hits the slot.
     */
    private static int @Nullable [] bounds(IRecipeSlotDrawable slot, int width, int height) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        for (int y = -2; y < height + 2; y++) {
            for (int x = -2; x < width + 2; x++) {
                // Tests the centre of each pixel, from 2px outside the layout on every side.
                if (slot.isMouseOver(x + 0.5, y + 0.5)) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        if (maxX < 0) {
            return null;
        }
        // The hit range is inclusive, hence +1. Hits at x 10..27 give w = 18.
        return new int[] {minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

}
