/*
 * Turns loot-table JSON into display rows and makes two kinds of edit to such JSON. parse walks
 * each pool, flattens alternatives, group and sequence wrappers into their leaf entries, and works
 * out each leaf's share of the pool's total weight. line builds the name, icon, count text and
 * notes for a single entry, while number and format render numeric values as short text. Each Line
 * from parse records its pool index and child-index path, which removeEntry follows back into the
 * JSON to delete that entry; addItem appends a new one-entry pool, starting a fresh table when the
 * input is empty or not a JSON object.
 */
package dev.velvevo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Human-readable loot-table preview: per pool, the entries with their items,
 * counts, drop chances and notes.
 */
public final class LootPreview {

    private LootPreview() {
    }

    /** {@code pool} / {@code path} locate the line's entry in the table (-1 / empty when unknown). */
    public record Line(ItemStack icon, String name, String count, double percent, String note, int pool, List<Integer> path) {
        /**
         * Used for rows built without a location, such as those from describe; pool -1 and an
         * empty path mark the row as not located in a table.
         */
        public Line(ItemStack icon, String name, String count, double percent, String note) {
            this(icon, name, count, percent, note, -1, List.of());
        }
    }

    /**
     * rolls is already formatted text, such as "2 (+1/luck)", and lines holds one row per
     * flattened leaf entry, in table order.
     */
    public record Pool(String rolls, List<Line> lines) {
    }

    /** A leaf entry plus the index path to it (so a group can dissolve into a flat list). */
    private record Flat(JsonObject entry, List<Integer> path) {
    }

    /** Parses loot-table JSON, flattening alternative/group/sequence wrappers. */
    public static List<Pool> parse(String json) {
        List<Pool> out = new ArrayList<>();
        // Null or empty input, or a root without pools, gives an empty list.
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("pools")) {
                return out;
            }
            JsonArray pools = root.getAsJsonArray("pools");
            // pi counts every array element, including skipped non-objects, so it equals the JSON
            // index that removeEntry needs.
            for (int pi = 0; pi < pools.size(); pi++) {
                JsonElement pe = pools.get(pi);
                if (!pe.isJsonObject()) {
                    continue;
                }
                JsonObject pool = pe.getAsJsonObject();
                String rolls = number(pool.get("rolls"));
                // Bonus rolls are shown only when non-zero; rolls 2 with bonus_rolls 1 reads "2
                // (+1/luck)".
                if (pool.has("bonus_rolls") && !"0".equals(number(pool.get("bonus_rolls")))) {
                    rolls += " (+" + number(pool.get("bonus_rolls")) + "/luck)";
                }
                List<Flat> flat = new ArrayList<>();
                JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
                flatten(entries, List.of(), flat);
                // Shares are taken over the flattened leaves, so each child of a wrapper competes
                // with the pool's other entries by its own weight.
                double total = 0;
                for (Flat f : flat) {
                    total += weight(f.entry());
                }
                // A pool-level condition gates the whole pool — except a single
                // random_chance, which is folded into the drop percent.
                double factor = 1.0;
                boolean cond = pool.has("conditions") && !pool.getAsJsonArray("conditions").isEmpty();
                // Only a pool with exactly one condition, a random_chance with a plain number, has
                // its chance folded in; any other condition set leaves factor at 1 and marks every
                // row "pool conditional".
                if (cond && pool.getAsJsonArray("conditions").size() == 1) {
                    JsonObject c = pool.getAsJsonArray("conditions").get(0).getAsJsonObject();
                    if (c.has("condition") && c.get("condition").getAsString().replace("minecraft:", "").equals("random_chance")
                            && c.get("chance").isJsonPrimitive()) {
                        factor = c.get("chance").getAsDouble();
                        cond = false;
                    }
                }
                List<Line> lines = new ArrayList<>();
                for (Flat f : flat) {
                    // For example, weights 3 and 1 under a 0.5 chance give 3/4 x 100 x 0.5 = 37.5
                    // and 12.5; when every weight is 0 the percent is -1.
                    double pct = total <= 0 ? -1 : (weight(f.entry()) / total) * 100.0 * factor;
                    Line l = line(f.entry(), pct, cond);
                    // line builds the row without a location, so it is rebuilt here with the pool
                    // index and path.
                    lines.add(new Line(l.icon(), l.name(), l.count(), l.percent(), l.note(), pi, f.path()));
                }
                // The pool is added only after all its rows are built, so an exception midway
                // drops that pool and keeps the earlier ones.
                out.add(new Pool(rolls, lines));
            }
        } catch (Exception ignored) {
            // bad JSON: return the pools parsed so far
        }
        return out;
    }

    /**
     * Works depth-first in array order; each leaf's path is its parent's path plus its own index,
     * so entries [item, group{children: [a, b]}] give paths [0], [1,0] and [1,1]. A wrapper
     * without children is kept as a leaf, and non-object elements are skipped but still use up
     * their index.
     */
    private static void flatten(JsonArray entries, List<Integer> prefix, List<Flat> out) {
        for (int i = 0; i < entries.size(); i++) {
            JsonElement el = entries.get(i);
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject e = el.getAsJsonObject();
            String type = type(e);
            List<Integer> path = new ArrayList<>(prefix);
            path.add(i);
            if ((type.equals("alternatives") || type.equals("group") || type.equals("sequence")) && e.has("children")) {
                flatten(e.getAsJsonArray("children"), path, out);
            } else {
                out.add(new Flat(e, path));
            }
        }
    }

    /** Removes the entry at {@code pool}/{@code path} from the table JSON; null on failure. */
    public static @Nullable String removeEntry(String json, int pool, List<Integer> path) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray pools = root.getAsJsonArray("pools");
            // Any bad index, missing key or wrong JSON type throws, and the method returns null
            // rather than a partial edit.
            JsonObject p = pools.get(pool).getAsJsonObject();
            removeAt(p.getAsJsonArray("entries"), path, 0);
            // Dropping a pool shifts the indexes of later pools, so rows from an earlier parse no
            // longer line up with them; re-parse the returned JSON before another removal.
            if (p.getAsJsonArray("entries").isEmpty()) {
                pools.remove(pool); // a pool with no entries is invalid — drop it too
            }
            return GSON.toJson(root);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * path.get(depth) indexes arr at this level; the last element names the entry to remove, and
     * earlier ones descend through each wrapper's children.
     */
    private static void removeAt(JsonArray arr, List<Integer> path, int depth) {
        int idx = path.get(depth);
        if (depth == path.size() - 1) {
            arr.remove(idx);
            return;
        }
        JsonObject group = arr.get(idx).getAsJsonObject();
        JsonArray children = group.getAsJsonArray("children");
        removeAt(children, path, depth + 1);
        // Checked after the recursion returns, so emptiness cascades: removing a group's only
        // child removes the group, and its parent too if that leaves the parent empty.
        if (children.isEmpty()) {
            arr.remove(idx); // an empty group is meaningless — remove it rather than leave a shell
        }
    }

    /**
     * Adds {@code item} as a new single-entry pool with a set-count function
     * and the given roll chance — appending when the table is valid, or creating
     * a new table when it's empty / not JSON. Returns the new JSON (pretty-printed).
     */
    public static String addItem(String json, net.minecraft.resources.ResourceLocation item, int min, int max, double chancePercent) {
        JsonObject root;
        try {
            // Empty or unparsable JSON isn't an error here — start a fresh
            // table rather than refusing the add.
            root = (json == null || json.isBlank()) ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            root = new JsonObject();
        }
        // An existing type and pools array are kept; a fresh table gets the chest type and an
        // empty pools array.
        if (!root.has("type")) {
            root.addProperty("type", "minecraft:chest");
        }
        if (!root.has("pools")) {
            root.add("pools", new JsonArray());
        }

        JsonObject entry = new JsonObject();
        entry.addProperty("type", "minecraft:item");
        entry.addProperty("name", item.toString());
        // A count of exactly 1 needs no function; min == max gives a constant count, and otherwise
        // a uniform range is used, so 2 and 5 give a minecraft:uniform object with min 2 and max
        // 5.
        if (min != 1 || max != 1) {
            JsonObject fn = new JsonObject();
            fn.addProperty("function", "minecraft:set_count");
            if (min == max) {
                fn.addProperty("count", min);
            } else {
                JsonObject uni = new JsonObject();
                uni.addProperty("type", "minecraft:uniform");
                uni.addProperty("min", min);
                uni.addProperty("max", max);
                fn.add("count", uni);
            }
            JsonArray functions = new JsonArray();
            functions.add(fn);
            entry.add("functions", functions);
        }

        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        JsonArray entries = new JsonArray();
        entries.add(entry);
        pool.add("entries", entries);
        // At 100 or above the pool always rolls; below that, a random_chance condition carries the
        // fraction, so 25 becomes 0.25 and negatives become 0. This single-condition shape is the
        // one parse folds into the percent.
        if (chancePercent < 100) {
            JsonObject cond = new JsonObject();
            cond.addProperty("condition", "minecraft:random_chance");
            cond.addProperty("chance", Math.max(0, chancePercent) / 100.0);
            JsonArray conds = new JsonArray();
            conds.add(cond);
            pool.add("conditions", conds);
        }
        root.getAsJsonArray("pools").add(pool);
        return GSON.toJson(root);
    }

    /**
     * HTML escaping is off, so characters such as < or = inside strings are written as-is rather
     * than as Unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static String type(JsonObject e) {
        // A missing type counts as an item; the minecraft: prefix (10 characters) is stripped, so
        // minecraft:tag becomes tag, while other namespaces are left whole.
        String t = e.has("type") ? e.get("type").getAsString() : "minecraft:item";
        return t.startsWith("minecraft:") ? t.substring(10) : t;
    }

    private static double weight(JsonObject e) {
        // A missing weight counts as 1 and a negative one as 0.
        return e.has("weight") ? Math.max(0, e.get("weight").getAsDouble()) : 1;
    }

    /** Describes a single loot-table entry (item / tag / nested table) without a percent. */
    public static Line describe(JsonObject e) {
        // A percent of -1 means none, and no pool condition is noted.
        return line(e, -1, false);
    }

    private static Line line(JsonObject e, double pct, boolean poolCond) {
        String type = type(e);
        ItemStack icon = ItemStack.EMPTY;
        String name;
        switch (type) {
            case "item" -> {
                // If the id does not parse or names no registered item, the icon stays empty and
                // the name falls back to the id text instead of the item's display name.
                ResourceLocation id = ResourceLocation.tryParse(
                        e.has("name") ? e.get("name").getAsString() : "");
                icon = id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM
                        .getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
                name = icon.isEmpty() ? String.valueOf(id) : icon.getHoverName().getString();
            }
            case "tag" -> {
                name = "#" + (e.has("name") ? e.get("name").getAsString() : "?");
                icon = new ItemStack(Items.NAME_TAG);
            }
            case "loot_table" -> {
                JsonElement v = e.get("value");
                name = v != null && v.isJsonPrimitive() ? "→ " + v.getAsString() : "→ (inline table)";
                icon = new ItemStack(Items.CHEST);
            }
            case "empty" -> name = "(nothing)";
            case "dynamic" -> {
                name = "dynamic: " + (e.has("name") ? e.get("name").getAsString() : "?");
                icon = new ItemStack(Items.SHULKER_BOX);
            }
            // Unlisted entry types show their raw type name.
            default -> {
                name = type;
                icon = new ItemStack(Items.STRUCTURE_VOID);
            }
        }

        String count = "1";
        List<String> notes = new ArrayList<>();
        // Functions only add notes, except set_count, which sets the count text; if several
        // set_count functions appear, the last one wins.
        if (e.has("functions")) {
            for (JsonElement fe : e.getAsJsonArray("functions")) {
                if (!fe.isJsonObject()) {
                    continue;
                }
                JsonObject f = fe.getAsJsonObject();
                String fn = f.has("function") ? f.get("function").getAsString().replace("minecraft:", "") : "";
                switch (fn) {
                    case "set_count" -> count = number(f.get("count"));
                    case "enchant_randomly", "enchant_with_levels" -> notes.add("enchanted");
                    case "set_damage" -> notes.add("damaged");
                    case "set_potion" -> notes.add("potion");
                    case "exploration_map" -> notes.add("map");
                    case "apply_bonus", "looting_enchant", "enchanted_count_increase" -> notes.add("fortune/looting");
                    case "furnace_smelt" -> notes.add("smelted");
                    default -> {
                    }
                }
            }
        }
        if (e.has("conditions")) {
            for (JsonElement ce : e.getAsJsonArray("conditions")) {
                if (!ce.isJsonObject()) {
                    continue;
                }
                JsonObject c = ce.getAsJsonObject();
                String cn = c.has("condition") ? c.get("condition").getAsString().replace("minecraft:", "") : "";
                // A numeric chance is shown as a percent, so 0.25 gives "25% roll";
                // survives_explosion adds nothing, and any other condition, including a
                // random_chance without a chance, is noted as conditional.
                if (cn.equals("random_chance") && c.has("chance")) {
                    notes.add(c.get("chance").isJsonPrimitive()
                            ? format(c.get("chance").getAsDouble() * 100) + "% roll" : "chance roll");
                } else if (cn.equals("random_chance_with_enchanted_bonus") || cn.equals("random_chance_with_looting")) {
                    notes.add("chance roll");
                } else if (cn.equals("killed_by_player")) {
                    notes.add("player kill");
                } else if (!cn.equals("survives_explosion")) {
                    notes.add("conditional");
                }
            }
        }
        if (poolCond) {
            notes.add("pool conditional");
        }
        // quality is shown only for item entries.
        if (type.equals("item") && e.has("quality")) {
            notes.add("luck " + e.get("quality").getAsString());
        }
        // The icon is kept at a count of 1; the amount is carried as the count text.
        if (!icon.isEmpty()) {
            icon.setCount(1);
        }
        return new Line(icon, name, count, pct, String.join(", ", notes));
    }

    /** Formats a loot number value / range ({@code 1}, {@code 1–4}, {@code 0–9}). */
    public static String number(JsonElement el) {
        // A missing value reads as 1, the default for rolls and counts.
        if (el == null) {
            return "1";
        }
        if (el.isJsonPrimitive()) {
            return format(el.getAsDouble());
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // An object without a type is taken as uniform when it has min, and as constant
            // otherwise; {min: 1, max: 4} gives "1–4" and binomial with n 9 gives "0–9". Unknown
            // provider types, and values that are neither primitives nor objects, give "?".
            String k = o.has("type") ? o.get("type").getAsString().replace("minecraft:", "")
                    : (o.has("min") ? "uniform" : "constant");
            return switch (k) {
                case "uniform" -> number(o.get("min")) + "–" + number(o.get("max"));
                case "constant" -> o.has("value") ? number(o.get("value")) : "?";
                case "binomial" -> "0–" + number(o.get("n"));
                default -> "?";
            };
        }
        return "?";
    }

    public static String format(double d) {
        // Whole numbers under 1e9 print without decimals, so 3.0 gives 3; other values use two
        // decimals below 1 and one otherwise. Locale.ROOT keeps the separator a dot: 0.5 gives
        // 0.50 and 37.5 stays 37.5.
        if (d == Math.floor(d) && Math.abs(d) < 1e9) {
            return String.valueOf((long) d);
        }
        return String.format(Locale.ROOT, d < 1 ? "%.2f" : "%.1f", d);
    }
}
