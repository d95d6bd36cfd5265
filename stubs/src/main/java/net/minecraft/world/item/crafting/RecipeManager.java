// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes by id and by type, and lookup by input.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();
    private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * Loads recipes from their JSON (id -> recipe JSON, as in data/ns/recipe/path.json), replacing all;
     * recipes that fail to parse are logged and skipped.
     */
    public void apply(Map<ResourceLocation, JsonElement> recipes) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        var ops = registries.createSerializationContext(JsonOps.INSTANCE);
        recipes.forEach((id, json) -> {
            try {
                // Here a result that has errors but also a partial value is logged and still
                // loaded, while Minecraft uses getOrThrow, so any parse error skips the recipe.
                Recipe.CODEC.parse(ops, json)
                        .resultOrPartial(err -> LOGGER.error("Parsing error loading recipe {}: {}", id, err))
                        .ifPresent(r -> out.add(new RecipeHolder<>(id, r)));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        });
        replaceRecipes(out);
        LOGGER.info("Loaded {} recipes", byName.size());
    }

    /** Replaces every recipe (a later holder with the same id wins). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> names = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) names.put(h.id(), h);
        Map<RecipeType<?>, List<RecipeHolder<?>>> types = new LinkedHashMap<>();
        for (RecipeHolder<?> h : names.values()) types.computeIfAbsent(h.value().getType(), t -> new ArrayList<>()).add(h);
        this.byName = names;
        this.byType = types;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List<RecipeHolder<T>>) (List<?>) List.copyOf(byType.getOrDefault(type, List.of()));
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }

    /** The first recipe of the type that matches, trying {@code last} first. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level,
                                                                                              @Nullable RecipeHolder<T> last) {
        if (input.isEmpty()) return Optional.empty();
        if (last != null && last.value().matches(input, level)) return Optional.of(last);
        return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).findFirst();
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(byName.values());
    }

    /** All recipes grouped by type (the order sent to clients). */
    public Collection<RecipeHolder<?>> getOrderedRecipes() {
        List<RecipeHolder<?>> out = new ArrayList<>();
        byType.values().forEach(out::addAll);
        return out;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Stream<ResourceLocation> getRecipeIds() {
        return List.copyOf(byName.keySet()).stream();
    }
}
