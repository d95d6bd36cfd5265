// Stand-in for JEI's start-up and runtime: finds the @JeiPlugin classes, runs their registration, and hands them a runtime (one category per vanilla recipe type) while a world is open.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.ModList;

/** Created once when the client starts and "jei" counts as installed; registration and runtime come with each world join. */
public final class JeiHost {

    private static final int SLOT = 18;
    private static final IIngredientType<ItemStack> ITEM_STACK = new IIngredientType<>() { };
    /** The workstation JEI shows for each vanilla recipe type (its catalyst). */
    private static final Map<net.minecraft.world.item.crafting.RecipeType<?>, ItemLike> CATALYSTS = new LinkedHashMap<>();

    static {
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.CRAFTING, Items.CRAFTING_TABLE);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.SMELTING, Items.FURNACE);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.BLASTING, Items.BLAST_FURNACE);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.SMOKING, Items.SMOKER);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.CAMPFIRE_COOKING, Items.CAMPFIRE);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.STONECUTTING, Items.STONECUTTER);
        CATALYSTS.put(net.minecraft.world.item.crafting.RecipeType.SMITHING, Items.SMITHING_TABLE);
    }

    public final List<IModPlugin> plugins = new ArrayList<>();
    /** The screen handlers the plugins registered (JEI keeps its overlay out of their areas). */
    public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    private final List<Category> categories = new ArrayList<>();
    private boolean running;

    private JeiHost() {
    }

    /** JEI's start with the client: null unless "jei" counts as installed; else the plugins, constructed. */
    static JeiHost start() {
        if (!ModList.get().isLoaded("jei")) return null;
        JeiHost jei = new JeiHost();
        for (Class<?> c : ModLoading.annotated("Lmezz/jei/api/JeiPlugin;")) {
            try {
                jei.plugins.add((IModPlugin) c.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct JEI plugin " + c.getName(), e);
            }
        }
        // Only these seven vanilla types get a category. JEI itself also shows other categories,
        // such as fuel, brewing and anvil repair, which are absent here.
        CATALYSTS.forEach((type, item) -> jei.categories.add(new Category(new RecipeType<>(
                BuiltInRegistries.RECIPE_TYPE.getKey(type), RecipeHolder.class), type)));
        return jei;
    }

    /** The client has joined a world and has its recipes: JEI runs the plugins' registration, then the runtime is available. */
    void joined() {
        guiHandlers.clear();
        IGuiHandlerRegistration registration = new IGuiHandlerRegistration() {
            @Override
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
                guiHandlers.put(guiClass, handler);
            }
        };
        // JEI runs many registration hooks on a world join, such as subtypes, categories, recipes,
        // catalysts, transfer handlers and GUI handlers. Here only registerGuiHandlers runs, so
        // categories, recipes or catalysts that a plugin registers never reach this runtime.
        for (IModPlugin p : plugins) p.registerGuiHandlers(registration);
        running = true;
        IJeiRuntime runtime = new Runtime();
        for (IModPlugin p : plugins) p.onRuntimeAvailable(runtime);
    }

    void left() {
        if (!running) return;
        running = false;
        for (IModPlugin p : plugins) p.onRuntimeUnavailable();
    }

    private record Category(RecipeType<RecipeHolder> recipeType, net.minecraft.world.item.crafting.RecipeType<?> vanilla)
            implements IRecipeCategory<RecipeHolder> {
        @Override
        public RecipeType<RecipeHolder> getRecipeType() {
            return recipeType;
        }
    }

    private record Typed(ItemStack stack) implements ITypedIngredient<ItemStack> {
        @Override
        public IIngredientType<ItemStack> getType() {
            return ITEM_STACK;
        }

        @Override
        public ItemStack getIngredient() {
            return stack;
        }

        @Override
        public Optional<ItemStack> getItemStack() {
            return Optional.of(stack);
        }
    }

    private static <T> IRecipeLookup<T> lookup(List<T> items) {
        return new IRecipeLookup<>() {
            @Override
            public IRecipeLookup<T> includeHidden() {
                // No recipe is hidden in this stub, so including hidden ones changes nothing.
                return this;
            }

            @Override
            public Stream<T> get() {
                return items.stream();
            }
        };
    }

    /** A recipe slot at (x, y) of the layout, relative to the layout's position. */
    private static final class Slot implements IRecipeSlotDrawable {
        private final Layout layout;
        private final int x;
        private final int y;
        private final RecipeIngredientRole role;
        private final List<ItemStack> stacks;

        Slot(Layout layout, int x, int y, RecipeIngredientRole role, List<ItemStack> stacks) {
            this.layout = layout;
            this.x = x;
            this.y = y;
            this.role = role;
            this.stacks = stacks;
        }

        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            return stacks.stream().map(Typed::new);
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            // Always the first stack, and the layout's tick does nothing. JEI instead cycles a
            // slot's displayed stack through its alternatives over time.
            return stacks.stream().findFirst();
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            Rect2i r = getRect();
            return mouseX >= r.getX() && mouseX < r.getX() + r.getWidth() && mouseY >= r.getY() && mouseY < r.getY() + r.getHeight();
        }

        @Override
        public Rect2i getRect() {
            return new Rect2i(layout.x + x, layout.y + y, SLOT, SLOT);
        }
    }

    /** Inputs in a grid (shaped: the pattern's width, else three wide), the output to the right of it. */
    private static final class Layout implements IRecipeLayoutDrawable<RecipeHolder>, IRecipeSlotsView {
        private final List<IRecipeSlotView> slots = new ArrayList<>();
        private final int width;
        private final int height;
        int x;
        int y;

        Layout(Recipe<?> recipe) {
            List<Ingredient> inputs = recipe.getIngredients();
            int cols = recipe instanceof ShapedRecipe s ? Math.max(1, s.getWidth()) : Math.max(1, Math.min(3, inputs.size()));
            int rows = Math.max(1, (inputs.size() + cols - 1) / cols);
            for (int i = 0; i < inputs.size(); i++) {
                slots.add(new Slot(this, (i % cols) * SLOT, (i / cols) * SLOT, RecipeIngredientRole.INPUT,
                        List.of(inputs.get(i).getItems())));
            }
            ItemStack out = recipe.getResultItem(Minecraft.getInstance().getConnection().registryAccess());
            int outX = cols * SLOT + 26;
            slots.add(new Slot(this, outX, (rows - 1) * SLOT / 2, RecipeIngredientRole.OUTPUT, out.isEmpty() ? List.of() : List.of(out)));
            width = outX + SLOT;
            height = rows * SLOT;
        }

        @Override
        public void setPosition(int posX, int posY) {
            x = posX;
            y = posY;
        }

        @Override
        public Rect2i getRect() {
            return new Rect2i(x, y, width, height);
        }

        @Override
        public IRecipeSlotsView getRecipeSlotsView() {
            return this;
        }

        @Override
        public void drawRecipe(GuiGraphics g, int mouseX, int mouseY) {
            // Only the slots' items are drawn, each inset by one pixel. JEI also draws the
            // category's background and its own drawings around the slots.
            for (IRecipeSlotView v : slots) {
                Rect2i r = ((Slot) v).getRect();
                v.getDisplayedItemStack().ifPresent(s -> g.renderItem(s, r.getX() + 1, r.getY() + 1));
            }
        }

        @Override
        public void tick() {
        }

        @Override
        public List<IRecipeSlotView> getSlotViews() {
            return slots;
        }

        @Override
        public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
            return slots.stream().filter(s -> s.getRole() == role).toList();
        }
    }

    private final class Runtime implements IJeiRuntime, IRecipeManager, IIngredientManager {
        @Override
        public IJeiHelpers getJeiHelpers() {
            return () -> () -> new mezz.jei.api.recipe.IFocusGroup() { };
        }

        @Override
        public IRecipeManager getRecipeManager() {
            return this;
        }

        @Override
        public IIngredientManager getIngredientManager() {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe,
                mezz.jei.api.recipe.IFocusGroup focusGroup, mezz.jei.api.gui.drawable.IScalableDrawable background, int borderPadding) {
            // The focus group, background and border padding are ignored. The layout comes from
            // Layout rather than from the category's own setRecipe as in JEI. A recipe whose type
            // doesn't match the category gives an empty result.
            if (!(category instanceof Category c) || !(recipe instanceof RecipeHolder<?> h) || h.value().getType() != c.vanilla()) return Optional.empty();
            return Optional.of((IRecipeLayoutDrawable<T>) (IRecipeLayoutDrawable<?>) new Layout(h.value()));
        }

        @Override
        public IRecipeCategoriesLookup createRecipeCategoryLookup() {
            return new IRecipeCategoriesLookup() {
                @Override
                public IRecipeCategoriesLookup includeHidden() {
                    return this;
                }

                @Override
                public Stream<IRecipeCategory<?>> get() {
                    return categories.stream().map(c -> c);
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType) {
            Category c = categories.stream().filter(k -> k.recipeType() == recipeType).findFirst().orElse(null);
            if (c == null) return lookup(List.of());
            List<T> recipes = new ArrayList<>();
            for (RecipeHolder<?> h : Minecraft.getInstance().getConnection().getRecipeManager().getRecipes()) {
                if (h.value().getType() == c.vanilla()) recipes.add((T) h);
            }
            return lookup(recipes);
        }

        @Override
        public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
            Category c = categories.stream().filter(k -> k.recipeType() == recipeType).findFirst().orElse(null);
            List<ITypedIngredient<?>> out = c == null ? List.of() : List.of(new Typed(new ItemStack(CATALYSTS.get(c.vanilla()))));
            return new IRecipeCatalystLookup() {
                @Override
                public IRecipeCatalystLookup includeHidden() {
                    return this;
                }

                @Override
                public Stream<ITypedIngredient<?>> get() {
                    return out.stream();
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
            if (ingredientType != ITEM_STACK) throw new IllegalArgumentException("Unknown ingredient type");
            return v -> BuiltInRegistries.ITEM.getKey(((ItemStack) v).getItem());
        }
    }
}
