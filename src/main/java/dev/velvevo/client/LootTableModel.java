/*
 * Turns loot-table JSON into an editable model of pools and entries and writes it back out. parse
 * builds a Pool for each pool object and an Entry for each entry object, each keeping its raw
 * JSON; the parts the editor understands (constant or uniform rolls, a single random_chance
 * condition, registry item entries with an unconditional set_count) become text fields, and
 * anything else clears the matching editable or simple flag. toJson deep-copies root and every raw
 * object and overlays only the values marked editable, so keys the model does not read are written
 * back as they were. Blank input, or input that does not parse to a JSON object, yields empty().
 */
package dev.velvevo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Editable model of a loot table. The entries we understand (a single plain {@code minecraft:item},
 * possibly with a {@code set_count}) carry a live {@link ItemStack} so they can be rendered and
 * picked visually; everything else is preserved verbatim (its {@code raw} object is reused when
 * saving).
 */
public final class LootTableModel {

    /**
     * Pretty-printed output; with HTML escaping off, characters such as = and < are written as-is
     * instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * toJson copies this object, so any top-level key other than type and pools is kept on save.
     */
    public JsonObject root;                 // top-level object (type = set on save)
    /**
     * parse falls back to minecraft:generic when the JSON has no type; toJson always writes this
     * value.
     */
    public String type;                     // e.g. minecraft:chest, minecraft:entity
    public final List<Pool> pools = new ArrayList<>();

    /** One pool. {@code *Editable} is false when it holds a number-provider we will not overwrite. */
    public static final class Pool {
        /**
         * toJson starts from a copy of this and replaces rolls, entries and, when editable,
         * conditions; other pool keys pass through.
         */
        public JsonObject raw;
        public boolean rollsEditable = true;
        /**
         * Raw edit-field text; toJson reads it leniently, so blank or non-numeric text becomes 1.
         */
        public String rollsMin = "1";
        public String rollsMax = "1";
        /**
         * In percent. It is left uneditable when the conditions are anything other than exactly
         * one random_chance with a primitive chance, and toJson then keeps those conditions
         * untouched.
         */
        public boolean chanceEditable = true;   // the random_chance condition, no condition = 100%
        public String chance = "100";
        public final List<Entry> entries = new ArrayList<>();
    }

    /** One entry. {@code simple} (a plain {@code minecraft:item}) is rendered with its item and editable weight/min/max. */
    public static final class Entry {
        /**
         * simple is set only for an item entry whose name resolves in the item registry and whose
         * unconditional set_count, if present, reads as a plain range.
         */
        public JsonObject raw;
        public boolean simple;
        public ItemStack item = ItemStack.EMPTY;
        /**
         * weight applies to every entry; min and max are written only for simple entries.
         */
        public String min = "1", max = "1", weight = "1";
        /** For a preserved (non-simple) entry: a plain-text summary of what it is. */
        public LootPreview.Line display;

        /**
         * Builds a fresh simple entry for a picked stack; the count is forced to 1 because the
         * amount lives in min and max, and raw gets only a type, since toJson fills in name.
         */
        public static Entry item(ItemStack stack) {
            Entry e = new Entry();
            e.raw = new JsonObject();
            e.raw.addProperty("type", "minecraft:item");
            e.simple = true;
            e.item = stack.copyWithCount(1);
            return e;
        }
    }

    /**
     * One pool with the Pool defaults: 1 roll, 100% chance, no entries.
     */
    public static LootTableModel empty() {
        LootTableModel m = new LootTableModel();
        m.root = new JsonObject();
        m.type = "minecraft:chest";
        Pool p = new Pool();
        p.raw = new JsonObject();
        m.pools.add(p);
        return m;
    }

    public static LootTableModel parse(@Nullable String json) {
        if (json == null || json.isBlank())
            return empty();
        LootTableModel m = new LootTableModel();
        try {
            // getAsJsonObject throws on valid JSON that is not an object, such as an array, so
            // that case also falls back to empty().
            m.root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return empty();
        }
        m.type = m.root.has("type") ? m.root.get("type").getAsString() : "minecraft:generic";
        if (m.root.has("pools")) {
            for (JsonElement pe : m.root.getAsJsonArray("pools")) {
                if (!pe.isJsonObject()) continue;
                JsonObject raw = pe.getAsJsonObject();
                Pool p = new Pool();
                p.raw = raw;
                int[] rolls = range(raw.get("rolls"));
                if (rolls == null) {
                    p.rollsEditable = false;
                } else {
                    p.rollsMin = String.valueOf(rolls[0]);
                    p.rollsMax = String.valueOf(rolls[1]);
                }
                // An empty conditions array is treated like none, so chance stays at 100.
                if (raw.has("conditions") && !raw.getAsJsonArray("conditions").isEmpty()) {
                    JsonArray conds = raw.getAsJsonArray("conditions");
                    JsonObject c = conds.size() == 1 && conds.get(0).isJsonObject() ? conds.get(0).getAsJsonObject() : null;
                    if (c != null && c.has("condition")
                            && c.get("condition").getAsString().replace("minecraft:", "").equals("random_chance")
                            && c.has("chance") && c.get("chance").isJsonPrimitive()) {
                        // Stored chance is a fraction, so 0.25 becomes 25.0 and is shown as "25".
                        p.chance = format(c.get("chance").getAsDouble() * 100.0);
                    } else {
                        p.chanceEditable = false;
                    }
                }
                if (raw.has("entries")) {
                    for (JsonElement ee : raw.getAsJsonArray("entries"))
                        if (ee.isJsonObject()) p.entries.add(entry(ee.getAsJsonObject()));
                }
                m.pools.add(p);
            }
        }
        return m;
    }

    private static Entry entry(JsonObject raw) {
        Entry e = new Entry();
        e.raw = raw;
        if (raw.has("weight")) e.weight = format(raw.get("weight").getAsDouble());
        // An entry without a type is read as an item entry; the minecraft: prefix is stripped
        // before comparing.
        String type = raw.has("type") ? raw.get("type").getAsString().replace("minecraft:", "") : "item";
        // Vanilla's item entry stores the id under "name".
        ResourceLocation id = type.equals("item") && raw.has("name")
                ? ResourceLocation.tryParse(raw.get("name").getAsString()) : null;
        // An id missing from the item registry leaves the entry non-simple, so it is saved back
        // verbatim.
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            e.simple = true;
            e.item = new ItemStack(BuiltInRegistries.ITEM.get(id));
            JsonObject setCount = setCount(raw);
            if (setCount != null) {
                int[] r = range(setCount.get("count"));
                if (r == null) {
                    e.simple = false; // a count we can't express → leave the entry verbatim
                } else {
                    e.min = String.valueOf(r[0]);
                    e.max = String.valueOf(r[1]);
                }
            }
        }
        if (!e.simple) e.display = dev.velvevo.client.LootPreview.describe(raw);
        return e;
    }

    /** The {@code set_count} function if it has no conditions we would drop. */
    @Nullable
    private static JsonObject setCount(JsonObject entry) {
        // Only the first set_count without conditions is read; a conditional set_count is skipped
        // here, and toJson keeps it too.
        if (!entry.has("functions")) return null;
        for (JsonElement f : entry.getAsJsonArray("functions")) {
            if (f.isJsonObject() && f.getAsJsonObject().has("function")
                    && f.getAsJsonObject().get("function").getAsString().replace("minecraft:", "").equals("set_count")
                    && !f.getAsJsonObject().has("conditions")) return f.getAsJsonObject();
        }
        return null;
    }

    /** Reads a count/rolls number provider as {min,max}; null = a provider we must not overwrite. */
    @Nullable
    private static int[] range(@Nullable JsonElement el) {
        // No provider at all reads as 1..1.
        if (el == null) return new int[] {1, 1};
        try {
            if (el.isJsonPrimitive()) {
                // Counts are rounded to whole numbers, so 2.6 reads as 3.
                int v = (int) Math.round(el.getAsDouble());
                return new int[] {v, v};
            }
            JsonObject o = el.getAsJsonObject();
            // Without a type, an object that has min is read as uniform and anything else as
            // constant.
            String t = o.has("type") ? o.get("type").getAsString().replace("minecraft:", "")
                    : o.has("min") ? "uniform" : "constant";
            if (t.equals("constant") && o.has("value") && o.get("value").isJsonPrimitive()) {
                int v = (int) Math.round(o.get("value").getAsDouble());
                return new int[] {v, v};
            }
            // A missing min or max makes o.get return null and throws inside the try, which ends
            // in null.
            if (t.equals("uniform") && o.get("min").isJsonPrimitive() && o.get("max").isJsonPrimitive()) {
                return new int[] {
                    (int) Math.round(o.get("min").getAsDouble()),
                    (int) Math.round(o.get("max").getAsDouble())
                };
            }
        } catch (Exception ignored) {
        }
        // Any other provider type, such as binomial, reaches here and marks the field not
        // editable.
        return null;
    }

    /** Serialises the edited table back to a loot-table JSON string. */
    public String toJson() {
        // Deep copies keep the model's own JSON unchanged, so saving twice gives the same result.
        JsonObject out = root.deepCopy();
        out.addProperty("type", type);
        JsonArray pa = new JsonArray();
        for (Pool p : pools) {
            JsonObject po = p.raw.deepCopy();
            if (p.rollsEditable)
                po.add("rolls", number(parseInt(p.rollsMin, 1), Math.max(parseInt(p.rollsMin, 1), parseInt(p.rollsMax, parseInt(p.rollsMin, 1)))));
            if (p.chanceEditable) {
                double c = parseDouble(p.chance, 100.0);
                // 100 or more removes the conditions; a lower value is clamped at 0 and turned
                // into a fraction, so "12.5" saves as 0.125.
                if (c >= 100.0) {
                    po.remove("conditions");
                } else {
                    JsonObject cond = new JsonObject();
                    cond.addProperty("condition", "minecraft:random_chance");
                    cond.addProperty("chance", Math.max(0.0, c) / 100.0);
                    JsonArray conds = new JsonArray();
                    conds.add(cond);
                    po.add("conditions", conds);
                }
            }
            JsonArray ea = new JsonArray();
            for (Entry e : p.entries) {
                JsonObject eo = e.raw.deepCopy();
                double w = parseDouble(e.weight, 1.0);
                // Weight is written only when it differs from 1 or was already present, rounded
                // and clamped at 0: "2.6" gives 3, "-4" gives 0.
                if (w != 1.0 || eo.has("weight")) eo.addProperty("weight", Math.max(0, (int) Math.round(w)));
                if (e.simple) {
                    // type and name are rewritten from the current stack so a swapped item is
                    // saved.
                    eo.addProperty("type", "minecraft:item");
                    eo.addProperty("name", BuiltInRegistries.ITEM.getKey(e.item.getItem()).toString());
                    // Counts are kept at 0 or more and max stays at or above min, so min "0" with
                    // max "" saves as 0..0.
                    int min = Math.max(0, parseInt(e.min, 1));
                    int max = Math.max(min, parseInt(e.max, min));
                    JsonArray fns = eo.has("functions") ? eo.getAsJsonArray("functions") : new JsonArray();
                    JsonArray kept = new JsonArray();
                    // Drops the unconditional set_count that parse read, keeping all other
                    // functions in their order; a new one is appended at the end.
                    for (JsonElement f : fns) {
                        boolean isCount = f.isJsonObject() && f.getAsJsonObject().has("function")
                                && f.getAsJsonObject().get("function").getAsString().replace("minecraft:", "").equals("set_count")
                                && !f.getAsJsonObject().has("conditions");
                        if (!isCount) kept.add(f);
                    }
                    // A 1..1 count needs no function.
                    if (min != 1 || max != 1) {
                        JsonObject fn = new JsonObject();
                        fn.addProperty("function", "minecraft:set_count");
                        fn.add("count", number(min, max));
                        kept.add(fn);
                    }
                    // An empty functions array is removed rather than saved empty.
                    if (kept.isEmpty()) eo.remove("functions");
                    else eo.add("functions", kept);
                }
                ea.add(eo);
            }
            po.add("entries", ea);
            // bonus_rolls 0 is added only when the pool has none.
            if (!po.has("bonus_rolls")) po.addProperty("bonus_rolls", 0);
            pa.add(po);
        }
        out.add("pools", pa);
        return GSON.toJson(out);
    }

    /**
     * Equal bounds give a bare number, so (2, 2) becomes 2; otherwise a minecraft:uniform object.
     */
    private static JsonElement number(int min, int max) {
        if (min == max) return new JsonPrimitive(min);
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:uniform");
        o.addProperty("min", min);
        o.addProperty("max", max);
        return o;
    }

    /**
     * Null, blank or non-integer text gives def, so "2.5" returns def.
     */
    public static int parseInt(String s, int def) {
        try { return s == null || s.isBlank() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    public static double parseDouble(String s, double def) {
        // A comma is read as the decimal point, so "12,5" parses as 12.5.
        try { return s == null || s.isBlank() ? def : Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return def; }
    }

    /** Formats a number without a trailing ".0" (100.0 → "100", 55.5 → "55.5"). */
    private static String format(double d) {
        // Whole values print without decimals; others are rounded to two places with trailing
        // zeros dropped, so 33.333 gives "33.33".
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.format(java.util.Locale.ROOT, "%.2f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
