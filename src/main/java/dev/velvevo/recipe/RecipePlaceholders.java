package dev.velvevo.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Füllt leere Listen eines Rezept-Entwurfs mit Platzhaltern ({@code minecraft:barrier}), damit
 * der Codec das Rezept trotzdem parsen kann.
 */
public final class RecipePlaceholders {

    public static final String ID = "minecraft:barrier";
    public static final ResourceLocation RL = ResourceLocation.parse(ID);

    private RecipePlaceholders() {}

    /** Auffüll-Ergebnis: geparstes Rezept, sein aufgefülltes JSON und die gefüllten Listen. */
    public record Result(net.minecraft.world.item.crafting.Recipe<?> recipe, JsonObject json, List<List<Object>> lists) {}

    /**
     * Merkt sich aus dem Original-JSON pro Liste den ersten Eintrag als Vorlage und die Länge,
     * dazu später entfernte Listeneinträge.
     */
    public static final class Memory {
        /**
         * Paths mix String keys and Integer indexes, and each one is a unique position in the
         * original JSON.
         */
        final Map<List<Object>, JsonElement> samples = new HashMap<>();
        final Map<List<Object>, Integer> sizes = new HashMap<>();
        final Map<List<Object>, List<JsonElement>> removed = new HashMap<>();

        public Memory(JsonElement original) {
            remember(original, List.of());
        }

        private void remember(JsonElement el, List<Object> path) {
            if (el.isJsonArray()) {
                JsonArray a = el.getAsJsonArray();
                // Only non-empty arrays get a sample. A deep copy keeps later form edits from
                // changing it. Sizes are recorded for empty arrays too.
                if (!a.isEmpty()) samples.putIfAbsent(path, a.get(0).deepCopy());
                sizes.putIfAbsent(path, a.size());
                for (int i = 0; i < a.size(); i++) remember(a.get(i), RecipeForm.with(path, i));
            } else if (el.isJsonObject()) {
                for (var e : el.getAsJsonObject().entrySet())
                    remember(e.getValue(), RecipeForm.with(path, e.getKey()));
            }
        }

        /** Merkt sich den Listeneintrag unter {@code path}, bevor er entfernt wird. */
        public void onRemove(RecipeForm form, List<Object> path) {
            // Only records indexed entries whose parent is still an array and whose index is in
            // range; anything else is ignored.
            if (path.size() >= 2 && path.getLast() instanceof Integer i
                    && form.get(path.subList(0, path.size() - 1)) instanceof JsonArray arr
                    && i < arr.size()) {
                // The key is copied because subList is only a view of path. Entries are appended,
                // so the most recently removed one is last.
                removed.computeIfAbsent(new ArrayList<>(path.subList(0, path.size() - 1)),
                        k -> new ArrayList<>()).add(arr.get(i).deepCopy());
            }
        }
    }

    private static void emptyLists(JsonElement el, List<Object> path, List<List<Object>> out) {
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.isEmpty()) out.add(path);
            for (int i = 0; i < a.size(); i++) emptyLists(a.get(i), RecipeForm.with(path, i), out);
        } else if (el.isJsonObject()) {
            for (var e : el.getAsJsonObject().entrySet())
                emptyLists(e.getValue(), RecipeForm.with(path, e.getKey()), out);
        }
    }

    /**
     * Leere Listen, die gefüllt werden müssen: solche, für die das Original eine Vorlage hatte,
     * und solche, die im Formular als Slot-Zeile geführt werden.
     */
    public static List<List<Object>> requiredEmpty(RecipeForm form, Memory mem) {
        List<List<Object>> empty = new ArrayList<>();
        emptyLists(form.json, List.of(), empty);
        // Keeps an empty list only if the original had a sample for it or the form shows it as a
        // SLOTS row.
        empty.removeIf(p -> !mem.samples.containsKey(p) && form.rows.stream()
                .noneMatch(r -> r.kind() == RecipeForm.Kind.SLOTS && r.path().equals(p)));
        return empty;
    }

    /** Liegt die Liste unter einem Ergebnis-Schlüssel statt unter einer Zutat? */
    public static boolean isResultPath(List<Object> p) {
        // A result key anywhere along the path counts, including in outer objects.
        return p.stream().anyMatch(k -> k instanceof String s && RecipeForm.isResultKey(s));
    }

    /**
     * Platzhalter, bei Variante 0 geformt wie seine Vorlage.
     *
     * @param results {@code true}, wenn die Liste ein Ergebnis ist; bestimmt ohne Vorlage die Form.
     * @param variant 0 Form der Vorlage, 1 nur {@code item}, 2 {@code item} mit {@code count}.
     */
    public static JsonElement from(@Nullable JsonElement sample, boolean results, int variant) {
        if (sample != null && variant == 0) {
            if (sample.isJsonPrimitive()) return new JsonPrimitive(ID);
            if (sample.isJsonArray()) {
                JsonArray a = sample.getAsJsonArray();
                return a.isEmpty() ? new JsonArray() : from(a.get(0), results, 0);
            }
            if (sample.isJsonObject()) {
                JsonObject o = sample.getAsJsonObject().deepCopy();
                String fid = o.has("id") && o.get("id").isJsonPrimitive()
                        ? o.get("id").getAsString()
                        : o.has("fluid") && o.get("fluid").isJsonPrimitive()
                                ? o.get("fluid").getAsString() : null;
                ResourceLocation frl = fid == null ? null : ResourceLocation.tryParse(fid);
                // Only a stack naming a registered fluid that is not an item, with amount but no
                // count, stays unchanged.
                if (frl != null && o.has("amount") && !o.has("count")
                        && BuiltInRegistries.FLUID.containsKey(frl)
                        && !BuiltInRegistries.ITEM.containsKey(frl)) return o; // FluidStack bleibt unverändert
                if (o.has("ingredient") && (o.get("ingredient").isJsonObject() || o.get("ingredient").isJsonArray())) {
                    // Verschachtelte Zutat: nur ihren Inhalt ersetzen.
                    o.add("ingredient", from(o.get("ingredient"), results, 0));
                    return o;
                }
                if (!o.has("item") && !o.has("id") && !o.has("tag")
                        && !o.has("items") && !o.has("children")) return o; // unbekannte Form: unverändert
                // Removes the alternative ingredient keys and components, so only a single item id
                // is left.
                o.remove("tag");
                o.remove("items");
                o.remove("children");
                o.remove("components");
                if (o.has("type") && o.get("type").isJsonPrimitive()
                        && o.get("type").getAsString().startsWith("neoforge:"))
                    o.remove("type"); // NeoForge-Zutatentyp weg, der Platzhalter ist ein einfaches Item
                // Keeps "id" if present. Otherwise an ingredient, or a result that already has
                // "item", gets "item". A result that had only a tag gets "id".
                o.addProperty(!o.has("id") && (!results || o.has("item")) ? "item" : "id", ID);
                return o;
            }
        }
        // Reached without a sample, or for variants 1 and 2.
        JsonObject o = new JsonObject();
        switch (variant) {
            case 1 -> o.addProperty("item", ID);
            case 2 -> { o.addProperty("item", ID); o.addProperty("count", 1); }
            default -> {
                if (results) { o.addProperty("id", ID); o.addProperty("count", 1); }
                else o.addProperty("item", ID);
            }
        }
        return o;
    }

    /**
     * Füllt die erforderlichen leeren Listen (optional auch entfernte Einträge) mit Platzhaltern
     * und probiert die Varianten, bis der Codec das Rezept parst.
     */
    public static Optional<Result> fill(RecipeForm form, Memory mem, boolean includeRemoved,
                                        DynamicOps<JsonElement> ops) {
        Map<List<Object>, List<JsonElement>> fill = new LinkedHashMap<>();
        for (List<Object> p : requiredEmpty(form, mem)) {
            List<JsonElement> templates = mem.removed.getOrDefault(p, List.of());
            // singletonList must stay, because List.of rejects the null sample.
            fill.put(p, templates.isEmpty()
                    ? Collections.singletonList(mem.samples.get(p)) // ohne Vorlage (null) erzeugt from() eine Standardform
                    : List.of(templates.getLast()));
        }
        if (includeRemoved) for (var e : mem.removed.entrySet()) {
            if (form.get(e.getKey()) instanceof JsonArray cur) {
                // Example: original size 3, current 1, four removed gives missing 2, so the two
                // newest removals are added, newest first. The loop also stops at missing total
                // entries.
                int missing = Math.min(e.getValue().size(), mem.sizes.getOrDefault(e.getKey(), 0) - cur.size());
                if (missing <= 0) continue;
                List<JsonElement> list = new ArrayList<>(fill.getOrDefault(e.getKey(), List.of()));
                List<JsonElement> removed = e.getValue(); // zuletzt entfernter Eintrag am Listenende
                for (int i = list.size(); i < missing && list.size() < missing; i++)
                    list.add(removed.get(removed.size() - 1 - i));
                fill.put(e.getKey(), list);
            }
        }
        if (fill.isEmpty()) return Optional.empty();
        // Every variant starts from a fresh deep copy, so a failed attempt leaves nothing behind.
        // All lists get the same variant.
        for (int variant = 0; variant < 3; variant++) {
            JsonObject filled = form.json.deepCopy();
            RecipeForm filledForm = new RecipeForm(filled);
            List<List<Object>> lists = new ArrayList<>();
            for (var e : fill.entrySet()) {
                if (filledForm.get(e.getKey()) instanceof JsonArray fa) {
                    boolean results = isResultPath(e.getKey());
                    for (JsonElement sample : e.getValue()) fa.add(from(sample, results, variant));
                    lists.add(e.getKey());
                }
            }
            try {
                // result() accepts only a full parse; partial results count as failure.
                var res = Recipe.CODEC.parse(ops, filled).result();
                if (res.isEmpty()) continue;
                return Optional.of(new Result(res.get(), filled, lists));
            } catch (Throwable ignored) { // Variante nicht parsebar, nächste probieren
            }
        }
        return Optional.empty();
    }
}
