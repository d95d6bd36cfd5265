package dev.velvevo.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a recipe's JSON into a structural outline of editable rows, found generically rather than
 * per recipe type. Edits go to the raw JSON in place, touching only what they must.
 */
public final class RecipeForm {

    public enum Kind { HEADER, INGREDIENT, STACK, FLUID, SLOTS, NUMBER, BOOL, STRING, ADD, GRID }

    /** One editable line in the form. Values always live on the JSON; this only names a path to them. */
    public record Row(Kind kind, List<Object> path, List<String> labels, int depth,
                      boolean removable, boolean results) {}

    /** An editable slot: its location plus the ids it can seed the picker with. */
    public record Leaf(List<Object> path, Kind kind, boolean results, boolean inList, Set<ResourceLocation> ids,
                       @Nullable Row row) {
        /** Cell inside a crafting grid (vs. a stand-alone ingredient). */
        public boolean isCell() { return path.size() == 3 && "pattern".equals(path.getFirst()) && kind == Kind.GRID; }
        @Nullable public Row row() { return row; }
    }

    /**
     * Shared and edited in place; rows only name paths into it.
     */
    public final JsonObject json;
    /**
     * Goes stale after set or direct JSON edits until rebuild runs.
     */
    public final List<Row> rows = new ArrayList<>();

    public RecipeForm(JsonObject json) {
        this.json = json;
        rebuild();
    }

    /** Re-walk structure after an edit that changes list sizes or shape kinds. */
    @SuppressWarnings("unchecked")
    public void rebuild() {
        rows.clear();
        // Pattern detection runs first so "key" and "pattern" are skipped or collapsed before
        // walking.
        boolean grid = isPattern();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (SKIP.contains(e.getKey())) continue;
            if (grid && e.getKey().equals("key")) continue;   // edited through the grid itself
            if (grid && e.getKey().equals("pattern")) {
                // The whole pattern is shown as a single top-level grid row.
                rows.add(new Row(Kind.GRID, List.of("pattern"), List.of("pattern"), 0, false, false));
                continue;
            }
            // Top-level results status comes from the key name alone; walk passes it down to
            // children.
            walk(e.getValue(), List.of(e.getKey()), List.of(e.getKey()), 0, false, isResultKey(e.getKey()));
        }
    }

    private void walk(JsonElement el, List<Object> path, List<String> labels, int depth, boolean removable, boolean results) {
        if (el.isJsonPrimitive()) {
            JsonPrimitive p = el.getAsJsonPrimitive();
            Kind k = p.isBoolean() ? Kind.BOOL : p.isNumber() ? Kind.NUMBER : Kind.STRING;
            rows.add(new Row(k, path, labels, depth, removable, results));
            return;
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            // Empty arrays count as slot lists only under a results path or an ingredient-like
            // key; other empty arrays fall through to a bare header with no ADD row.
            if ((!arr.isEmpty() && allSlots(arr)) || (arr.isEmpty() && (results || looksLikeIngredientKey(path)))) {
                rows.add(new Row(Kind.SLOTS, path, labels, depth, removable, results));
                return;
            }
            rows.add(new Row(Kind.HEADER, path, labels, depth, removable, results));
            for (int i = 0; i < arr.size(); i++)
                walk(arr.get(i), with(path, i), with(labels, "#" + (i + 1)), depth + 1, true, results);
            // Allow appending to a non-empty list.
            if (!arr.isEmpty()) rows.add(new Row(Kind.ADD, path, labels, depth + 1, false, results));
            return;
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // Order matters: an object with "id" or "tag" plus "amount" is tested as a fluid
            // first, and isStack and isIngredient both reject objects with "amount".
            Kind k = isFluid(o) ? Kind.FLUID : isStack(o) ? Kind.STACK : isIngredient(o) ? Kind.INGREDIENT : null;
            if (k != null) {
                rows.add(new Row(k, path, labels, depth, removable, results));
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    // Keys shown by the compound row itself are not repeated as sub-rows.
                    if (consumedKeys(k).contains(e.getKey())) continue;
                    walk(e.getValue(), with(path, e.getKey()), with(labels, "·" + e.getKey()), depth + 1, false, results);
                }
                // When this value sits in a list of results and a sibling carries a numeric detail
                // this one lacks, surface that detail as a row so it can be set here too.
                if (results && path.size() >= 2 && path.getLast() instanceof Integer && get(path.subList(0, path.size() - 1)) instanceof JsonArray siblings) {
                    // Example: results [{id:a,count:2,chance:0.5},{id:b}] gives b a NUMBER row at
                    // [...,1,"chance"] whose value is absent until set adds it.
                    Set<String> missing = new LinkedHashSet<>();
                    for (JsonElement s : siblings) {
                        if (!s.isJsonObject()) continue;
                        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject().entrySet())
                            if (!o.has(e.getKey()) && !consumedKeys(k).contains(e.getKey())
                                    && e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber())
                                missing.add(e.getKey());
                    }
                    for (String key : missing)
                        rows.add(new Row(Kind.NUMBER, with(path, key), with(labels, "·" + key), depth + 1, false, results));
                }
                return;
            }
            // Plain objects restart labels at the child key, unlike list elements, which extend
            // the parent label.
            rows.add(new Row(Kind.HEADER, path, labels, depth, removable, results));
            for (Map.Entry<String, JsonElement> e : o.entrySet())
                walk(e.getValue(), with(path, e.getKey()), List.of(e.getKey()), depth + 1, false,
                        results || isResultKey(e.getKey()));
        }
    }

    /** Keys owned by the compound row itself (not shown as sub-rows). */
    private static Set<String> consumedKeys(Kind k) {
        // These sets must match what the compound row edits, or those keys would vanish from the
        // form.
        return switch (k) {
            case STACK -> Set.of("id", "item", "count", "components");
            case FLUID -> Set.of("fluid", "id", "fluidTag", "fluid_tag", "tag", "amount", "type");
            default -> Set.of("item", "tag", "items", "components", "type", "strict", "children");
        };
    }

    private static boolean allSlots(JsonArray arr) {
        for (JsonElement e : arr) {
            // Nested arrays are checked recursively, and an empty nested array passes.
            if (e.isJsonArray()) { if (!allSlots(e.getAsJsonArray())) return false; }
            else if (e.isJsonObject() && (isIngredient(e.getAsJsonObject()) || isStack(e.getAsJsonObject()))
                    && e.getAsJsonObject().keySet().stream().allMatch(k -> Set.of("item", "tag", "id", "count", "components").contains(k))) {
                // an ingredient or result stack using only plain slot keys
            } else return false;
        }
        return true;
    }

    /** NeoForge compound ingredient: several alternative ingredients listed under "children". */
    public static boolean isCompound(JsonObject o) {
        if (!(o.get("children") instanceof JsonArray)) return false;
        // Parsed as: no type, or (a primitive type ending in "compound"); "children" must be an
        // array either way.
        return !o.has("type") || o.get("type").isJsonPrimitive()
                && o.get("type").getAsString().endsWith("compound");
    }

    /** The alternatives of an ingredient slot, in either of its two JSON forms: a bare array (the
     *  implicit compound) or a compound object. Null when the slot isn't cycled. */
    @Nullable public static JsonArray alternatives(@Nullable JsonElement el) {
        if (el == null) return null;
        if (el.isJsonArray()) return el.getAsJsonArray();
        if (el.isJsonObject() && isCompound(el.getAsJsonObject())) return el.getAsJsonObject().getAsJsonArray("children");
        return null;
    }

    public static boolean isIngredient(JsonObject o) {
        if (isCompound(o)) return true;   // NeoForge compound - alternatives underneath
        // Objects carrying a fluid or an amount are left to isFluid.
        if (o.has("items") && !o.has("fluid") && !o.has("amount")) return true;       // any-of list
        return (o.has("item") && o.get("item").isJsonPrimitive())
                || (o.has("tag") && o.get("tag").isJsonPrimitive()
                && !o.has("fluid") && !o.has("amount"));
    }

    /** An item stack: an "id" naming a registered item, without a fluid amount. */
    public static boolean isStack(JsonObject o) {
        if (!o.has("id") || !o.get("id").isJsonPrimitive()) return false;
        // tryParse yields null on malformed ids, and the registry check ties this to items loaded
        // in the running game.
        ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
        // Partial fluid-stack component objects also use id+amount; the fluid branch owns them.
        return id != null && BuiltInRegistries.ITEM.containsKey(id) && !o.has("amount");
    }

    /** NeoForge fluid ingredient, or an implicit partial fluid stack. */
    public static boolean isFluid(JsonObject o) {
        if (o.has("fluid") && o.get("fluid").isJsonPrimitive()) return true;
        if (o.has("fluidTag") || o.has("fluid_tag")) return true;
        if (o.has("tag") && o.has("amount") && o.get("tag").isJsonPrimitive()) {
            ResourceLocation tag = ResourceLocation.tryParse(o.get("tag").getAsString());
            // Only fluid tags bound at runtime qualify; an unbound tag with "amount" is not
            // classed as fluid here.
            if (tag != null && BuiltInRegistries.FLUID.getTag(TagKey.create(Registries.FLUID, tag)).isPresent()) return true;
        }
        if (o.has("id") && o.has("amount") && o.get("id").isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.tryParse(o.get("id").getAsString());
            return id != null && BuiltInRegistries.FLUID.containsKey(id);
        }
        return false;
    }

    /** Keys that hold output, not input. */
    public static boolean isResultKey(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        // Substring match, so keys like "results" or "output_items" also count, while "product"
        // must match exactly.
        return k.contains("result") || k.contains("output") || k.equals("product");
    }

    private static boolean looksLikeIngredientKey(List<Object> path) {
        if (path.isEmpty() || !(path.getLast() instanceof String s)) return false;
        String k = s.toLowerCase(Locale.ROOT);
        return k.contains("ingredient") || k.contains("input");
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> with(List<T> path, T key) {
        // Always returns a new list, since paths built with List.of cannot be appended to.
        List<T> out = new ArrayList<>(path);
        out.add(key);
        return out;
    }

    /**
     * The picker to offer for this value ("fluid", "chemical" or "item"), read from its path leaf
     * and value; null when the value isn't pickable.
     */
    @Nullable public String pickable(Row r) {
        // Elements addressed by index (list entries) are never pickable strings.
        if (!(r.path().getLast() instanceof String key)) return null;
        String k = key.toLowerCase(Locale.ROOT);
        var el = get(r.path());
        String v = el != null && el.isJsonPrimitive() ? el.getAsString() : "";

        var rl = ResourceLocation.tryParse(v);
        if (k.contains("fluid")) return "fluid";
        if (k.contains("chemical") || k.contains("gas") || k.contains("infuse")
                || k.contains("slurry") || k.contains("pigment")) return "chemical";
        // Key-name tests come first, so a key containing "fluid" picks the fluid picker whatever
        // its value. The registry test applies only to values with a namespace.
        if (k.contains("item") || k.equals("id") || rl != null
                && v.contains(":") && BuiltInRegistries.ITEM.containsKey(rl)) return "item";
        return null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public JsonElement get(List<Object> path) {
        JsonElement cur = json;
        for (Object k : path) {
            if (cur == null) return null;
            // A step on the wrong element type or past the end yields null rather than throwing.
            if (k instanceof String s) cur = cur.isJsonObject() ? cur.getAsJsonObject().get(s) : null;
            else cur = cur.isJsonArray() && (int) k < cur.getAsJsonArray().size()
                    ? cur.getAsJsonArray().get((int) k) : null;
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    public void set(List<Object> path, JsonElement value) {
        // A missing parent makes set a silent no-op. An array index must already exist, since this
        // replaces and never appends. No rebuild happens here, so callers that change shape must
        // rebuild.
        JsonElement parent = path.size() == 1 ? json : get(path.subList(0, path.size() - 1));
        Object k = path.getLast();
        if (parent == null) return;
        if (k instanceof String s && parent.isJsonObject()) parent.getAsJsonObject().add(s, value);
        else if (k instanceof Integer i && parent.isJsonArray()) parent.getAsJsonArray().set(i, value);
    }

    public void remove(List<Object> path) {
        JsonElement parent = path.size() == 1 ? json : get(path.subList(0, path.size() - 1));
        Object k = path.getLast();
        if (parent == null) return;
        if (k instanceof Integer i && parent.isJsonArray()) parent.getAsJsonArray().remove(i.intValue());
        else if (k instanceof String s && parent.isJsonObject()) parent.getAsJsonObject().remove(s);
        // Unlike set, removal always rebuilds because it changes list sizes.
        rebuild();
    }

    /** Point an ingredient at a plain item, keeping whatever shape it already had. */
    public void setItem(List<Object> path, String itemId, boolean results) {
        JsonElement cur = get(path);
        // A missing slot or a non-object slot, such as a bare alternatives array, is replaced by a
        // fresh object; other keys of an existing object are kept.
        JsonObject o = cur != null && cur.isJsonObject() ? cur.getAsJsonObject() : new JsonObject();
        o.remove("tag");
        clearSpecialIngredient(o);
        // Objects already keyed by "id", and results without an "item" key, use "id"; others use "item".
        if (o.has("id") || (results && !o.has("item"))) {
            o.remove("item");
            o.addProperty("id", itemId);
        } else {
            o.addProperty("item", itemId);
        }
        set(path, o);
        rebuild();
    }

    private static void clearSpecialIngredient(JsonObject o) {
        // Drop compound, list and component markers so only the newly picked value remains.
        o.remove("children");
        o.remove("items");
        o.remove("components");
        o.remove("strict");
        // Only "neoforge:" types are dropped; any other type value stays on the object.
        if (o.has("type") && o.get("type").isJsonPrimitive()
                && o.get("type").getAsString().startsWith("neoforge:")) o.remove("type");
    }

    /** Point an ingredient at a tag, keeping whatever shape it already had. */
    public void setTag(List<Object> path, String tag) {
        JsonElement cur = get(path);
        JsonObject o = cur != null && cur.isJsonObject() ? cur.getAsJsonObject() : new JsonObject();
        o.remove("item");
        o.remove("id");
        clearSpecialIngredient(o);
        o.addProperty("tag", tag);
        set(path, o);
        rebuild();
    }

    // ---- crafting grid (pattern + key) ----------------------------------------------------

    /** True for a crafting recipe: it has a pattern plus a key map of single-char -> ingredient. */
    public boolean isPattern() {
        // All three must hold: a non-empty pattern of primitives and an object key map.
        return json.get("pattern") instanceof JsonArray p && !p.isEmpty()
                && json.get("key") instanceof JsonObject
                && p.asList().stream().allMatch(JsonElement::isJsonPrimitive);
    }

    public List<String> pattern() {
        List<String> out = new ArrayList<>();
        if (json.get("pattern") instanceof JsonArray p) p.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /**
     * Rows may be ragged; width is the longest row, 0 for no pattern.
     */
    public int gridWidth() { return pattern().stream().mapToInt(String::length).max().orElse(0); }

    /** The ingredient at (row,col), or null if the cell is empty. */
    @Nullable public JsonElement cell(int row, int col) {
        List<String> p = pattern();
        // Positions past the end of a short row read as empty.
        if (row >= p.size() || col >= p.get(row).length()) return null;
        char c = p.get(row).charAt(col);
        if (c == ' ') return null;
        // A char missing from the key map also yields null.
        return json.getAsJsonObject("key").get(String.valueOf(c));
    }

    /**
     * Set a cell's ingredient, growing the grid as needed. Each distinct ingredient gets its own key
     * char, so editing one cell never affects others; the key map keeps only chars the pattern uses.
     * Pass null to clear the cell.
     */
    public void setCell(int row, int col, @Nullable JsonElement ingredient) {
        List<String> p = new ArrayList<>(pattern());
        // Every row is padded to max(width, col + 1) so setCharAt is in range. Example: ["AB"]
        // with (2,3) gives "AB  ", "    ", "    ".
        int width = gridWidth();
        while (p.size() <= row) p.add(" ".repeat(width));
        for (int i = 0; i < p.size(); i++) {
            StringBuilder sb = new StringBuilder(p.get(i));
            while (sb.length() < Math.max(width, col + 1)) sb.append(' ');
            p.set(i, sb.toString());
        }
        JsonObject key = json.getAsJsonObject("key");
        char c = ' ';
        if (ingredient != null) {
            // Reuse an existing char if this ingredient is already keyed.
            for (Map.Entry<String, JsonElement> e : key.entrySet())
                if (e.getValue().equals(ingredient) && e.getKey().length() == 1) c = e.getKey().charAt(0);
            // The alphabet holds 62 chars; if all are taken, c stays a space and the cell is
            // written empty.
            if (c == ' ') for (char cand : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray())
                if (!key.has(String.valueOf(cand))) { c = cand; key.add(String.valueOf(c), ingredient); break; }
        }
        // Clearing writes a space, which cleanupKeys then treats as unused.
        StringBuilder sb = new StringBuilder(p.get(row));
        sb.setCharAt(col, c);
        p.set(row, sb.toString());
        JsonArray arr = new JsonArray();
        p.forEach(arr::add);
        json.add("pattern", arr);
        // Runs after the new pattern is stored, so an overwritten char that has no remaining use
        // is dropped from the key.
        cleanupKeys();
        rebuild();
    }

    /** Set a cell by document coordinate, growing or re-origining the pattern instead of failing. */
    public void setCellAt(int row, int col, @Nullable JsonElement ingredient) {
        List<String> p = new ArrayList<>(pattern());
        if (p.isEmpty()) p.add(" ");
        int width = Math.max(1, gridWidth());
        // Negative coordinates shift the whole pattern so the target lands at 0. Example: row -2
        // prepends two blank rows, so old row 0 becomes row 2.
        if (row < 0) {
            for (int i = 0; i < -row; i++) p.add(0, " ".repeat(width));
            row = 0;
        }
        if (col < 0) {
            String pad = " ".repeat(-col);
            p.replaceAll(s -> pad + s);
            col = 0;
        }
        JsonArray arr = new JsonArray();
        p.forEach(arr::add);
        json.add("pattern", arr);
        setCell(row, col, ingredient);
        // Trimming afterwards crops any padding the shift or growth left on the borders.
        trimPattern();
    }

    /** Pad rows to equal width, then crop blank rows and columns from the pattern's borders. */
    public void trimPattern() {
        List<String> p = new ArrayList<>(pattern());
        int w = p.stream().mapToInt(String::length).max().orElse(0);
        p.replaceAll(s -> s + " ".repeat(w - s.length()));
        while (!p.isEmpty() && p.getFirst().isBlank()) p.removeFirst();
        while (!p.isEmpty() && p.getLast().isBlank()) p.removeLast();
        // A fully blank pattern keeps one space row so pattern stays non-empty and isPattern still
        // holds.
        if (p.isEmpty()) p.add(" ");
        else {
            // At least one non-blank row survives the loops above, so left and right are always
            // set here.
            int left = Integer.MAX_VALUE, right = -1;
            for (String s : p) for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') continue;
                left = Math.min(left, i);
                right = Math.max(right, i);
            }
            int l = left, r = right;
            p.replaceAll(s -> s.substring(l, r + 1));
        }
        JsonArray arr = new JsonArray();
        p.forEach(arr::add);
        json.add("pattern", arr);
        cleanupKeys();
        rebuild();
    }

    /** Add a row at the bottom or an empty column at the right of an existing grid. */
    public void growGrid(boolean addRow) {
        List<String> p = new ArrayList<>(pattern());
        int width = gridWidth();
        // Adds no chars, so no key cleanup is needed. Column growth pads ragged rows to full width
        // first.
        if (addRow) p.add(" ".repeat(Math.max(1, width)));
        else p.replaceAll(s -> s + " ".repeat(Math.max(0, width - s.length())) + " ");
        JsonArray arr = new JsonArray();
        p.forEach(arr::add);
        json.add("pattern", arr);
        rebuild();
    }

    /** Drop key chars no longer referenced by the pattern. */
    private void cleanupKeys() {
        String all = String.join("", pattern());
        JsonObject key = json.getAsJsonObject("key");
        for (String k : new ArrayList<>(key.keySet()))
            if (k.length() == 1 && all.indexOf(k.charAt(0)) < 0) key.remove(k);
    }

    // ---- ingredient queries (branched on id keys, so they cover any recipe, incl. mods) ----

    /** Every id a node can be satisfied by, walking compounds, alternative lists, and tags. */
    public static Set<ResourceLocation> idsOf(@Nullable JsonElement el) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        if (el == null) return ids;
        if (el.isJsonArray()) { for (JsonElement e : el.getAsJsonArray()) ids.addAll(idsOf(e)); return ids; }
        if (el.isJsonPrimitive()) {
            ResourceLocation rl = ResourceLocation.tryParse(el.getAsString());
            // A bare string needs an explicit namespace to count as an id.
            if (rl != null && el.getAsString().contains(":")) ids.add(rl);
            return ids;
        }
        if (!el.isJsonObject()) return ids;
        JsonObject o = el.getAsJsonObject();
        for (String key : new String[]{"item", "id", "fluid"}) if (o.has(key) && o.get(key).isJsonPrimitive()) {
            ResourceLocation rl = ResourceLocation.tryParse(o.get(key).getAsString());
            if (rl != null) ids.add(rl);
        }
        // Expand the tag as an item tag and as a fluid tag.
        if (o.has("tag") && o.get("tag").isJsonPrimitive()) {
            ResourceLocation tag = ResourceLocation.tryParse(o.get("tag").getAsString());
            if (tag != null) {
                // Tags resolve only if bound in the running registries; an unknown tag adds no
                // ids.
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tag)).ifPresent(set -> set.forEach(h -> ids.add(BuiltInRegistries.ITEM.getKey(h.value()))));
                BuiltInRegistries.FLUID.getTag(TagKey.create(Registries.FLUID, tag)).ifPresent(set -> set.forEach(h -> ids.add(BuiltInRegistries.FLUID.getKey(h.value()))));
            }
        }
        // Block tags too, through each block's item form.
        if (o.has("tag") && o.get("tag").isJsonPrimitive()) {
            ResourceLocation tag = ResourceLocation.tryParse(o.get("tag").getAsString());
            if (tag != null) BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, tag)).ifPresent(set ->
                    set.forEach(h -> {
                        net.minecraft.world.item.Item item = h.value().asItem();
                        if (item != net.minecraft.world.item.Items.AIR) ids.add(BuiltInRegistries.ITEM.getKey(item));
                    }));
        }
        // Nested ingredient containers are walked recursively and their ids merged in.
        for (String key : new String[]{"ingredient", "ingredients", "children", "items", "values", "base"}) {
            if (o.has(key)) ids.addAll(idsOf(o.get(key)));
        }
        // A fluid also stands for its bucket item.
        for (ResourceLocation id : List.copyOf(ids))
            if (BuiltInRegistries.FLUID.containsKey(id)) {
                var b = BuiltInRegistries.FLUID.get(id).getBucket();
                if (b != net.minecraft.world.item.Items.AIR) ids.add(BuiltInRegistries.ITEM.getKey(b));
            }
        return ids;
    }

    /**
     * Every editable slot, in display order. A slot array spills its items inline;
     * a crafting grid becomes one leaf per non-empty cell; a pickable string becomes
     * one leaf. Everything else editable is a single leaf.
     */
    public List<Leaf> leaves() {
        List<Leaf> out = new ArrayList<>();
        for (Row r : rows) {
            switch (r.kind()) {
                // inList copies removable, which walk sets true only for list elements.
                case INGREDIENT, STACK, FLUID -> out.add(new Leaf(r.path(), r.kind(), r.results(), r.removable(), idsOf(get(r.path())), r));
                case SLOTS -> {
                    if (get(r.path()) instanceof JsonArray arr)
                        for (int i = 0; i < arr.size(); i++)
                            out.add(new Leaf(with(r.path(), i), Kind.INGREDIENT, r.results(), true, idsOf(arr.get(i)), r));
                }
                // Only strings with a picker become leaves.
                case STRING -> { if (pickable(r) != null) out.add(new Leaf(r.path(), Kind.STRING, r.results(), false, idsOf(get(r.path())), r)); }
                case GRID -> {
                    List<String> p = pattern();
                    for (int y = 0; y < p.size(); y++)
                        for (int x = 0; x < p.get(y).length(); x++) {
                            JsonElement ing = cell(y, x);
                            // A grid leaf's path is a (row, column) coordinate, not a JSON
                            // location; get on it stops at the row string and returns null, and
                            // isCell and listOf recognise it by shape.
                            if (ing != null) out.add(new Leaf(List.of("pattern", y, x), Kind.GRID, false, false, idsOf(ing), r));
                        }
                }
                default -> {}
            }
        }
        return out;
    }

    /** The list a leaf sits in, or null for grid cells and leaves outside a list. */
    @Nullable public static List<Object> listOf(Leaf leaf) {
        // Grid cell paths also end in an Integer, so without this check they would be mistaken for
        // list elements.
        if (leaf.isCell()) return null;
        List<Object> p = leaf.path();
        return !p.isEmpty() && p.getLast() instanceof Integer
                ? new ArrayList<>(p.subList(0, p.size() - 1)) : null;
    }

    /**
     * Would appending one more of the LAST existing element keep the document valid?
     * Checked on a copy, so the recipe itself is left untouched.
     */
    public boolean canAdd(List<Object> arrPath, DynamicOps<JsonElement> ops) {
        // Works on a deep copy so the candidate append never touches the live recipe.
        JsonObject copy = json.deepCopy();
        JsonElement target = copy;
        for (Object k : arrPath) {
            if (target == null) return false;
            target = k instanceof String s ? (target.isJsonObject() ? target.getAsJsonObject().get(s) : null)
                    : (target.isJsonArray() && (int) k < target.getAsJsonArray().size() ? target.getAsJsonArray().get((int) k) : null);
        }
        if (!(target instanceof JsonArray arr) || arr.isEmpty()) return false;
        // Duplicates the last element as the candidate, so validity depends on that element's
        // shape.
        arr.add(arr.get(arr.size() - 1).deepCopy());
        // Any throw from the codec is treated as "cannot add".
        try { return Recipe.CODEC.parse(ops, copy).error().isEmpty(); } catch (Throwable t) { return false; }
    }

    /** Append a new item entry to the list at the given path. */
    public void addToList(List<Object> arrPath, String itemId, boolean results) {
        if (!(get(arrPath) instanceof JsonArray arr)) return;
        // Match the siblings' spelling: "id" for results or id-keyed lists, "item" otherwise.
        JsonObject sample = null;
        // The last object sibling sets the spelling; with no object siblings, non-results lists
        // use "item".
        for (JsonElement el : arr) if (el.isJsonObject()) sample = el.getAsJsonObject();
        JsonObject o = new JsonObject();
        // Parsed as: results, or (sample has "id" and lacks "item").
        boolean useId = results || sample != null && sample.has("id") && !sample.has("item");
        o.addProperty(useId ? "id" : "item", itemId);
        // New result entries start with a count of 1; ingredient entries get no count.
        if (results) o.addProperty("count", 1);
        arr.add(o);
        rebuild();
    }

    /** Parse with the game's recipe codec; returns the error message, or null when it reads fine. */
    @Nullable public String validate(DynamicOps<JsonElement> ops) {
        try {
            var res = Recipe.CODEC.parse(ops, json);
            return res.error().map(e -> e.message()).orElse(null);
        } catch (Throwable t) {
            // valueOf turns a null exception message into the text "null", so a failure never
            // returns null here.
            return String.valueOf(t.getMessage());
        }
    }

    /**
     * Top-level keys never shown as rows.
     */
    public static final Set<String> SKIP = Set.of("type", "neoforge:conditions", "conditions", "fabric:load_conditions");
}
