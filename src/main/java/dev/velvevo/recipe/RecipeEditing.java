package dev.velvevo.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.velvevo.quest.task.ItemFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

/**
 * Core of the recipe editor: turn an edited {@code 3x3 + result} grid into one of the supported recipe
 * types (shaped / shapeless / smelting / blasting / smoking / campfire / stonecutting / smithing) with
 * {@link #build}, and load an existing recipe back into the grid with {@link #load}. Each grid slot may be
 * constrained to an item <em>tag</em> ({@link #ingredient}); {@link #isSlotActive} tells which slots a
 * mode uses. Slot semantics:
 * <ul>
 *   <li><b>0–8 inputs</b> — crafting uses all nine; cooking/stonecutting only slot 4;
 *       smithing only 3/4/5.</li>
 *   <li><b>3 / 4 / 5</b> — the smithing slots: <b>3 = template, 4 = base, 5 = addition</b>.</li>
 *   <li><b>9</b> — the <b>output</b>.</li>
 * </ul>
 *
 * <p>{@link #isGridEditable} only accepts the vanilla serializers listed in {@code GRID_SERIALIZERS},
 * and shaped recipes no larger than 3x3.
 */
public final class RecipeEditing {

    /** Editor modes. */
    public static final int SHAPED = 0, SHAPELESS = 1, SMELTING = 2, BLASTING = 3, SMOKING = 4,
        CAMPFIRE = 5, STONECUTTING = 6, SMITHING = 7;
    /**
     * Must equal the number of mode constants, 0 to 7. Raise it whenever a mode is added.
     */
    public static final int MODE_COUNT = 8;

    /** Smithing slots: 3 = template, 4 = base, 5 = addition (base is also the cooking input). Output = {@link #OUTPUT_SLOT}. */
    public static final int SMITH_TEMPLATE = 3, SMITH_BASE = 4, SMITH_ADDITION = 5, OUTPUT_SLOT = 9;
    /** The single-input slot used by the cooking and stonecutting layouts. */
    public static final int COOKING_INPUT_SLOT = 4;

    private RecipeEditing() {}

    public static boolean isCooking(int mode) {
        // This depends on SMELTING to CAMPFIRE being the consecutive values 2 to 5. Reordering the
        // constants breaks this range check.
        return mode >= SMELTING && mode <= CAMPFIRE;
    }

    /**
     * Whether {@code slot} is part of {@code mode}'s layout. Crafting modes use all input slots (3x3);
     * cooking/stonecutting only the single input at {@link #COOKING_INPUT_SLOT}; smithing only the three
     * slots 3/4/5. The output ({@link #OUTPUT_SLOT}) is active for every mode.
     */
    public static boolean isSlotActive(int mode, int slot) {
        if (slot == OUTPUT_SLOT) return true;
        if (isCooking(mode) || mode == STONECUTTING) return slot == COOKING_INPUT_SLOT;
        if (mode == SMITHING) return slot == SMITH_TEMPLATE || slot == SMITH_BASE || slot == SMITH_ADDITION;
        // Shaped, shapeless and any unknown mode fall through to here and use the whole 3x3 grid.
        return true;
    }

    /** Thrown when the grid doesn't describe a valid recipe; the message is a translation key. */
    public static class InvalidRecipeException extends Exception {
        public InvalidRecipeException(String translationKey) { super(translationKey); }
    }

    /**
     * Build the recipe described by {@code grid} (slots 0–8 inputs, {@link #OUTPUT_SLOT} output; smithing
     * additionally reads {@link #SMITH_TEMPLATE}/{@link #SMITH_ADDITION}). {@code tags[i]} names the item
     * tag slot {@code i} is constrained to, or {@code ""} for a specific item. Cooking uses
     * {@code xp} / {@code cookTime} (0 = vanilla default).
     */
    public static Recipe<?> build(int mode, Container grid, String[] tags, float xp, int cookTime)
            throws InvalidRecipeException {
        // The result is copied so that later edits to the output slot don't change the built
        // recipe.
        ItemStack result = grid.getItem(OUTPUT_SLOT).copy();
        if (result.isEmpty()) throw new InvalidRecipeException("velvevo.editor.error.no_output");

        if (isCooking(mode)) {
            ItemStack in = grid.getItem(COOKING_INPUT_SLOT);
            if (in.isEmpty()) throw new InvalidRecipeException("velvevo.editor.error.no_input");
            Ingredient ing = ingredient(in, tags[COOKING_INPUT_SLOT]);
            return switch (mode) {
                // A zero or negative cookTime falls back to the default, in ticks: 100 for
                // blasting and smoking, 600 for campfire and 200 for smelting.
                case BLASTING -> new BlastingRecipe("", CookingBookCategory.MISC, ing, result, xp,
                    cookTime > 0 ? cookTime : 100);
                case SMOKING -> new SmokingRecipe("", CookingBookCategory.FOOD, ing, result, xp,
                    cookTime > 0 ? cookTime : 100);
                case CAMPFIRE -> new CampfireCookingRecipe("", CookingBookCategory.FOOD, ing, result, xp,
                    cookTime > 0 ? cookTime : 600);
                // This branch covers SMELTING.
                default -> new SmeltingRecipe("", CookingBookCategory.MISC, ing, result, xp,
                    cookTime > 0 ? cookTime : 200);
            };
        }
        if (mode == STONECUTTING) {
            ItemStack in = grid.getItem(COOKING_INPUT_SLOT);
            if (in.isEmpty()) throw new InvalidRecipeException("velvevo.editor.error.no_input");
            return new StonecutterRecipe("", ingredient(in, tags[COOKING_INPUT_SLOT]), result);
        }
        if (mode == SMITHING) {
            ItemStack base = grid.getItem(SMITH_BASE), add = grid.getItem(SMITH_ADDITION);
            ItemStack tpl = grid.getItem(SMITH_TEMPLATE);
            if (base.isEmpty() || add.isEmpty()) throw new InvalidRecipeException("velvevo.editor.error.no_input");
            // The template slot may be left empty and becomes Ingredient.EMPTY. Base and addition
            // are both required.
            Ingredient template = tpl.isEmpty() ? Ingredient.EMPTY : ingredient(tpl, tags[SMITH_TEMPLATE]);
            return new SmithingTransformRecipe(template, ingredient(base, tags[SMITH_BASE]),
                ingredient(add, tags[SMITH_ADDITION]), result);
        }
        if (mode == SHAPELESS) {
            NonNullList<Ingredient> list = NonNullList.create();
            // Only the input slots 0 to 8 are read. Ingredients keep slot order and empty slots
            // are skipped.
            for (int i = 0; i < 9; i++) {
                ItemStack s = grid.getItem(i);
                if (!s.isEmpty()) list.add(ingredient(s, tags[i]));
            }
            if (list.isEmpty()) throw new InvalidRecipeException("velvevo.editor.error.no_input");
            return new ShapelessRecipe("", CraftingBookCategory.MISC, result, list);
        }
        // Shaped: trim to the bounding box of occupied slots.
        int minX = 3, minY = 3, maxX = -1, maxY = -1;
        // Example: items in slots 4 and 8 give x 1..2 and y 1..2, which produces a 2x2 pattern.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                if (!grid.getItem(y * 3 + x).isEmpty()) {
                    minX = Math.min(minX, x); minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
                }
        // maxX still at -1 means no input slot holds an item.
        if (maxX < 0) throw new InvalidRecipeException("velvevo.editor.error.no_input");

        // A LinkedHashMap keeps the key letters in order of first appearance.
        Map<Character, Ingredient> key = new LinkedHashMap<>();
        Map<String, Character> seen = new HashMap<>();
        List<String> pattern = new ArrayList<>();
        // The grid has at most nine distinct cells, so letters run from A to I. An empty cell is
        // written as a space.
        char next = 'A';
        for (int y = minY; y <= maxY; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = minX; x <= maxX; x++) {
                int slot = y * 3 + x;
                ItemStack s = grid.getItem(slot);
                if (s.isEmpty()) { row.append(' '); continue; }
                // Stacks with the same item and the same component patch share one letter. Tag
                // slots get a "#" prefix so they never match an item signature. Example: sticks in
                // slots 1 and 4 both become 'A'.
                String sig = tags[slot].isEmpty()
                    ? String.valueOf(s.getItem()) + "|" + s.getComponentsPatch()
                    : "#" + tags[slot];
                Character c = seen.get(sig);
                if (c == null) { c = next++; seen.put(sig, c); key.put(c, ingredient(s, tags[slot])); }
                row.append(c);
            }
            pattern.add(row.toString());
        }
        return new ShapedRecipe("", CraftingBookCategory.MISC, ShapedRecipePattern.of(key, pattern), result);
    }

    /** An ingredient: an item tag matcher, the specific item (no data components), or that item locked to its components. */
    private static Ingredient ingredient(ItemStack stack, String tag) {
        // A non-empty tag takes precedence, and the stack's own item is then ignored.
        if (!tag.isEmpty()) return Ingredient.of(ItemFilter.itemTag(tag));
        // The component-matching ingredient is used only when the stack carries a component patch.
        return stack.getComponentsPatch().isEmpty()
            ? Ingredient.of(new ItemLike[]{stack.getItem()}) : DataComponentIngredient.of(false, stack);
    }

    // ----- Loading an existing recipe into the editor -----

    private static final Set<String> GRID_SERIALIZERS = Set.of("minecraft:crafting_shaped",
        "minecraft:crafting_shapeless", "minecraft:smelting", "minecraft:blasting", "minecraft:smoking",
        "minecraft:campfire_cooking", "minecraft:stonecutting", "minecraft:smithing_transform");

    /**
     * Whether {@code recipe} can be loaded into the editor: its serializer must be one of
     * {@code GRID_SERIALIZERS}, and a shaped recipe must be no larger than 3x3.
     */
    public static boolean isGridEditable(Recipe<?> recipe) {
        ResourceLocation key = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        // An unregistered serializer has no key and is rejected. The check is by serializer id, so
        // subclasses with their own serializer don't pass.
        if (key == null || !GRID_SERIALIZERS.contains(key.toString())) return false;
        // Non-shaped recipes pass here. Shaped ones need both width and height of 3 or less.
        return !(recipe instanceof ShapedRecipe sr) || sr.getWidth() <= 3 && sr.getHeight() <= 3;
    }

    /**
     * Load {@code recipe} into {@code grid} (inputs in 0–8, result in {@link #OUTPUT_SLOT}; smithing's
     * template/base/addition land in 3/4/5) + {@code tags}. Tag inputs are recorded in {@code tags}.
     * Returns the editor mode to show it in.
     */
    public static int load(Recipe<?> recipe, Container grid, String[] tags, HolderLookup.Provider regs) {
        // Every slot, the output included, and every tag is reset first so nothing from a previous
        // recipe remains.
        for (int i = 0; i < grid.getContainerSize(); i++) grid.setItem(i, ItemStack.EMPTY);
        Arrays.fill(tags, "");
        int mode = SHAPED;
        if (recipe instanceof ShapedRecipe sr) {
            int w = sr.getWidth(), h = sr.getHeight();
            NonNullList<Ingredient> ings = sr.getIngredients(); // row-major, w*h
            // Recipe rows are w wide and grid rows are 3 wide. In a 2x2 recipe, index 3 (y1, x1)
            // goes to slot 4. Clamping at 3 keeps oversized recipes inside the grid.
            for (int y = 0; y < h && y < 3; y++)
                for (int x = 0; x < w && x < 3; x++)
                    put(grid, tags, y * 3 + x, ings.get(y * w + x));
        } else if (recipe instanceof StonecutterRecipe sc) {
            mode = STONECUTTING;
            if (!sc.getIngredients().isEmpty()) put(grid, tags, COOKING_INPUT_SLOT, sc.getIngredients().getFirst());
        } else if (recipe instanceof SmithingTransformRecipe) {
            // Template (3) / base (4) / addition (5) are read from the recipe's encoded JSON.
            mode = SMITHING;
            // Smithing inputs are obtained by encoding the recipe to JSON with registry ops. If
            // encoding fails, the slots stay empty but the mode is still SMITHING.
            RegistryOps<JsonElement> ops = regs.createSerializationContext(JsonOps.INSTANCE);
            JsonObject json = Recipe.CODEC.encodeStart(ops, recipe).result()
                .map(JsonElement::getAsJsonObject).orElse(null);
            if (json != null) {
                String[] keys = {"template", "base", "addition"};
                int[] slots = {SMITH_TEMPLATE, SMITH_BASE, SMITH_ADDITION};
                for (int i = 0; i < 3; i++) {
                    if (json.has(keys[i])) {
                        int slot = slots[i];
                        // An entry that fails to parse is skipped and its slot stays empty.
                        Ingredient.CODEC.parse(ops, json.get(keys[i])).result()
                            .ifPresent(ing -> put(grid, tags, slot, ing));
                    }
                }
            }
        } else if (recipe instanceof AbstractCookingRecipe cr) {
            // Smelting and any other cooking subclass both map to SMELTING.
            mode = switch (cr) {
                case BlastingRecipe b -> BLASTING;
                case SmokingRecipe s -> SMOKING;
                case CampfireCookingRecipe c -> CAMPFIRE;
                default -> SMELTING;
            };
            if (!cr.getIngredients().isEmpty()) put(grid, tags, COOKING_INPUT_SLOT, cr.getIngredients().getFirst());
        } else {
            // Any other accepted type is loaded as shapeless, and only its first nine ingredients
            // are used.
            mode = SHAPELESS;
            NonNullList<Ingredient> ings = recipe.getIngredients();
            for (int i = 0; i < ings.size() && i < 9; i++) put(grid, tags, i, ings.get(i));
        }
        try {
            // If getResultItem throws, the output slot stays empty. The result is copied so that
            // editing it leaves the recipe untouched.
            grid.setItem(OUTPUT_SLOT, recipe.getResultItem(regs).copy());
        } catch (Exception e) { /* leave output empty */ }
        return mode;
    }

    /** Place a loaded ingredient in {@code slot} as its first concrete item; a single tag is recorded in {@code tags}. */
    private static void put(Container grid, String[] tags, int slot, Ingredient ing) {
        ItemStack[] items = ing.getItems();
        // The slot shows the first matching item with a count of 1. An ingredient with no items
        // leaves the slot empty.
        grid.setItem(slot, items.length == 0 ? ItemStack.EMPTY : items[0].copyWithCount(1));
        // Only a plain ingredient with exactly one tag value is recorded as a tag. Other
        // multi-value ingredients reload as just their first item.
        if (!ing.isCustom() && ing.getValues().length == 1
            && ing.getValues()[0] instanceof Ingredient.TagValue tv)
            tags[slot] = tv.tag().location().toString();
    }
}
