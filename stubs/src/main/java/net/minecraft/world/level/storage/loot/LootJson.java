// Stand-in helper (no Minecraft counterpart): reads vanilla loot table JSON into rollable pools, entries, functions and conditions.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Parsing throws {@link IllegalArgumentException} with a message for anything malformed or of an
 * unknown type (as the real codecs reject it); the codecs turn that into an error result.
 */
public final class LootJson {
    private LootJson() {}

    // ---------------- tables and pools ----------------

    public static LootTable table(JsonElement json) {
        JsonObject o = object(json, "loot table");
        List<LootPool> pools = new ArrayList<>();
        for (JsonElement p : array(o, "pools")) pools.add(pool(p));
        return new LootTable(json.deepCopy(), pools, functions(o));
    }

    static LootPool pool(JsonElement json) {
        JsonObject o = object(json, "loot pool");
        if (!o.has("rolls")) throw new IllegalArgumentException("No key rolls in " + o);
        NumberProvider rolls = number(o.get("rolls"));
        NumberProvider bonus = o.has("bonus_rolls") ? number(o.get("bonus_rolls")) : ctx -> 0;
        List<Entry> entries = new ArrayList<>();
        if (!o.has("entries")) throw new IllegalArgumentException("No key entries in " + o);
        for (JsonElement e : array(o, "entries")) entries.add(entry(e));
        return new LootPool(rolls, bonus, entries, conditions(o), functions(o));
    }

    // ---------------- number providers ----------------

    /** A number (or range) evaluated per roll. */
    @FunctionalInterface
    public interface NumberProvider {
        float getFloat(LootContext ctx);

        default int getInt(LootContext ctx) {
            return Math.round(getFloat(ctx));
        }
    }

    static NumberProvider number(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            float v = json.getAsFloat();
            return ctx -> v;
        }
        JsonObject o = object(json, "number provider");
        String type = o.has("type") ? type(o.get("type")) : "minecraft:uniform";
        switch (type) {
            case "minecraft:constant" -> {
                float v = num(o, "value");
                return ctx -> v;
            }
            case "minecraft:uniform" -> {
                NumberProvider min = number(need(o, "min")), max = number(need(o, "max"));
                return new NumberProvider() {
                    public float getFloat(LootContext ctx) {
                        float a = min.getFloat(ctx), b = max.getFloat(ctx);
                        return a >= b ? a : a + ctx.getRandom().nextFloat() * (b - a);
                    }

                    public int getInt(LootContext ctx) {
                        int a = min.getInt(ctx), b = max.getInt(ctx);
                        return a >= b ? a : a + ctx.getRandom().nextInt(b - a + 1);
                    }
                };
            }
            case "minecraft:binomial" -> {
                NumberProvider n = number(need(o, "n")), p = number(need(o, "p"));
                return ctx -> {
                    int count = n.getInt(ctx), hits = 0;
                    float chance = p.getFloat(ctx);
                    for (int i = 0; i < count; i++) if (ctx.getRandom().nextFloat() < chance) hits++;
                    return hits;
                };
            }
            // Minecraft also accepts other number provider types, such as score and storage; this
            // stub rejects them as unknown.
            default -> throw new IllegalArgumentException("Unknown number provider type: " + type);
        }
    }

    // ---------------- entries ----------------

    /** One possible result of a pool roll (after expanding composite entries). */
    abstract static class Entry {
        final List<LootItemCondition> conditions;
        final int weight;
        final int quality;

        Entry(JsonObject o) {
            this.conditions = conditions(o);
            this.weight = o.has("weight") ? o.get("weight").getAsInt() : 1;
            this.quality = o.has("quality") ? o.get("quality").getAsInt() : 0;
        }

        boolean canRun(LootContext ctx) {
            for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
            return true;
        }

        /** Adds the candidates this entry offers; false if it offers none (conditions failed). */
        boolean expand(LootContext ctx, Consumer<Entry> out) {
            if (!canRun(ctx)) return false;
            out.accept(this);
            return true;
        }

        int getWeight(float luck) {
            return Math.max((int) Math.floor(weight + quality * luck), 0);
        }

        void createItems(LootContext ctx, Consumer<ItemStack> out) {
        }
    }

    /** item / tag / loot_table / empty: entries that produce items themselves, with functions. */
    abstract static class Singleton extends Entry {
        final List<LootFunction> functions;

        Singleton(JsonObject o) {
            super(o);
            this.functions = functions(o);
        }

        @Override
        void createItems(LootContext ctx, Consumer<ItemStack> out) {
            produce(ctx, stack -> out.accept(applyFunctions(functions, stack, ctx)));
        }

        abstract void produce(LootContext ctx, Consumer<ItemStack> out);
    }

    static Entry entry(JsonElement json) {
        JsonObject o = object(json, "loot entry");
        if (!o.has("type")) throw new IllegalArgumentException("No key type in " + o);
        String type = type(o.get("type"));
        switch (type) {
            case "minecraft:item" -> {
                Item item = item(need(o, "name").getAsString());
                return new Singleton(o) {
                    void produce(LootContext ctx, Consumer<ItemStack> out) {
                        out.accept(new ItemStack(item));
                    }
                };
            }
            case "minecraft:empty" -> {
                return new Singleton(o) {
                    void produce(LootContext ctx, Consumer<ItemStack> out) {
                    }
                };
            }
            case "minecraft:tag" -> {
                ResourceLocation id = location(need(o, "name").getAsString());
                TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
                boolean expand = o.has("expand") && o.get("expand").getAsBoolean();
                if (expand) {
                    // one candidate per tag member
                    List<Entry> members = new ArrayList<>();
                    for (ResourceLocation itemId : BuiltInRegistries.ITEM.keySet()) {
                        Item item = BuiltInRegistries.ITEM.get(itemId);
                        if (new ItemStack(item).is(tag)) {
                            members.add(new Singleton(o) {
                                void produce(LootContext ctx, Consumer<ItemStack> out) {
                                    out.accept(new ItemStack(item));
                                }
                            });
                        }
                    }
                    return new Entry(o) {
                        boolean expand(LootContext ctx, Consumer<Entry> out) {
                            if (!canRun(ctx)) return false;
                            members.forEach(out);
                            return !members.isEmpty();
                        }
                    };
                }
                return new Singleton(o) {
                    void produce(LootContext ctx, Consumer<ItemStack> out) {
                        for (ResourceLocation itemId : BuiltInRegistries.ITEM.keySet()) {
                            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
                            if (s.is(tag)) out.accept(s);
                        }
                    }
                };
            }
            case "minecraft:loot_table" -> {
                JsonElement value = need(o, "value");
                LootTable inline = value.isJsonObject() ? table(value) : null;
                ResourceLocation ref = inline == null ? location(value.getAsString()) : null;
                return new Singleton(o) {
                    void produce(LootContext ctx, Consumer<ItemStack> out) {
                        LootTable t = inline != null ? inline : ctx.getLevel().getServer().reloadableRegistries()
                                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, ref));
                        if (ctx.visiting.add(t)) {
                            try {
                                t.getRandomItemsRaw(ctx, out);
                            } finally {
                                ctx.visiting.remove(t);
                            }
                        }
                    }
                };
            }
            case "minecraft:dynamic" -> {
                need(o, "name");
                return new Singleton(o) {
                    void produce(LootContext ctx, Consumer<ItemStack> out) {
                        // block contents (e.g. shulker boxes) are not modelled
                    }
                };
            }
            case "minecraft:alternatives", "minecraft:group", "minecraft:sequence" -> {
                List<Entry> children = new ArrayList<>();
                for (JsonElement c : array(o, "children")) children.add(entry(c));
                return new Entry(o) {
                    boolean expand(LootContext ctx, Consumer<Entry> out) {
                        if (!canRun(ctx)) return false;
                        switch (type) {
                            case "minecraft:alternatives" -> {
                                for (Entry c : children) if (c.expand(ctx, out)) return true;
                                return false;
                            }
                            case "minecraft:sequence" -> {
                                for (Entry c : children) if (!c.expand(ctx, out)) return false;
                                return true;
                            }
                            default -> {
                                boolean any = false;
                                for (Entry c : children) any |= c.expand(ctx, out);
                                return any;
                            }
                        }
                    }
                };
            }
            default -> throw new IllegalArgumentException("Unknown loot entry type: " + type);
        }
    }

    // ---------------- functions ----------------

    /** Changes (or replaces) a produced stack. */
    @FunctionalInterface
    interface LootFunction {
        ItemStack apply(ItemStack stack, LootContext ctx);
    }

    static ItemStack applyFunctions(List<LootFunction> functions, ItemStack stack, LootContext ctx) {
        for (LootFunction f : functions) stack = f.apply(stack, ctx);
        return stack;
    }

    /** Vanilla functions that are accepted and kept, but change nothing here. */
    private static final java.util.Set<String> INERT_FUNCTIONS = java.util.Set.of(
            "enchant_randomly", "enchant_with_levels", "enchanted_count_increase", "looting_enchant", "set_components",
            "set_name", "set_lore", "set_potion", "set_stew_effect", "set_contents", "set_enchantments", "set_custom_data",
            "copy_components", "copy_custom_data", "copy_name", "copy_state", "set_banner_pattern", "set_instrument",
            "exploration_map", "fill_player_head", "set_attributes", "set_book_cover", "set_written_book_pages",
            "set_writable_book_pages", "set_fireworks", "set_firework_explosion", "toggle_tooltips", "set_ominous_bottle_amplifier",
            "set_custom_model_data", "reference", "set_item", "modify_contents", "filtered");

    static List<LootFunction> functions(JsonObject o) {
        List<LootFunction> out = new ArrayList<>();
        if (o.has("functions")) for (JsonElement f : array(o, "functions")) out.add(function(f));
        return out;
    }

    static LootFunction function(JsonElement json) {
        JsonObject o = object(json, "loot function");
        if (!o.has("function")) throw new IllegalArgumentException("No key function in " + o);
        String type = type(o.get("function"));
        List<LootItemCondition> conditions = conditions(o);
        LootFunction body = switch (type) {
            case "minecraft:set_count" -> {
                NumberProvider count = number(need(o, "count"));
                boolean add = o.has("add") && o.get("add").getAsBoolean();
                yield (s, ctx) -> {
                    int n = count.getInt(ctx);
                    s.setCount(Math.max(0, Math.min(add ? s.getCount() + n : n, s.getMaxStackSize() * 64)));
                    return s;
                };
            }
            case "minecraft:limit_count" -> {
                JsonObject limit = object(need(o, "limit"), "limit");
                NumberProvider min = limit.has("min") ? number(limit.get("min")) : null;
                NumberProvider max = limit.has("max") ? number(limit.get("max")) : null;
                yield (s, ctx) -> {
                    int c = s.getCount();
                    if (min != null) c = Math.max(c, min.getInt(ctx));
                    if (max != null) c = Math.min(c, max.getInt(ctx));
                    s.setCount(c);
                    return s;
                };
            }
            case "minecraft:explosion_decay" -> (s, ctx) -> {
                Float radius = ctx.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                if (radius == null || radius <= 0) return s;
                float keep = 1.0F / radius;
                int kept = 0;
                for (int i = 0; i < s.getCount(); i++) if (ctx.getRandom().nextFloat() <= keep) kept++;
                s.setCount(kept);
                return s;
            };
            case "minecraft:apply_bonus" -> {
                ResourceLocation ench = location(need(o, "enchantment").getAsString());
                String formula = type(need(o, "formula"));
                JsonObject params = o.has("parameters") ? o.getAsJsonObject("parameters") : new JsonObject();
                yield (s, ctx) -> {
                    int level = toolEnchantment(ctx, ench);
                    // With no tool, or a tool without the enchantment, this stub returns the stack
                    // unchanged. Minecraft still applies the formula whenever a tool is present,
                    // even at level 0. For example, binomial_with_bonus_count with extra 3 still
                    // makes three rolls there.
                    if (level <= 0) return s;
                    int c = s.getCount();
                    switch (formula) {
                        case "minecraft:ore_drops" -> c *= Math.max(ctx.getRandom().nextInt(level + 2) - 1, 0) + 1;
                        case "minecraft:uniform_bonus_count" -> c += ctx.getRandom().nextInt(
                                (params.has("bonusMultiplier") ? params.get("bonusMultiplier").getAsInt() : 1) * level + 1);
                        case "minecraft:binomial_with_bonus_count" -> {
                            int extra = params.has("extra") ? params.get("extra").getAsInt() : 0;
                            float p = params.has("probability") ? params.get("probability").getAsFloat() : 0.5F;
                            for (int i = 0; i < level + extra; i++) if (ctx.getRandom().nextFloat() < p) c++;
                        }
                        default -> {
                        }
                    }
                    s.setCount(c);
                    return s;
                };
            }
            case "minecraft:set_damage" -> {
                NumberProvider damage = number(need(o, "damage"));
                yield (s, ctx) -> {
                    if (s.isDamageableItem()) {
                        // The add key is not read here, so the rolled damage always replaces the
                        // current value. When add is true, Minecraft adds the rolled fraction to
                        // the item's current durability fraction first.
                        float f = 1.0F - damage.getFloat(ctx);
                        s.setDamageValue(Math.max(0, Math.min(s.getMaxDamage(), (int) Math.floor(f * s.getMaxDamage()))));
                    }
                    return s;
                };
            }
            // The stack is returned as it is. Minecraft replaces it with the smelting result for
            // that item when a recipe exists, keeping the count.
            case "minecraft:furnace_smelt" -> (s, ctx) -> s;
            default -> {
                if (type.startsWith("minecraft:") && INERT_FUNCTIONS.contains(type.substring(10))) yield (s, ctx) -> s;
                throw new IllegalArgumentException("Unknown loot function type: " + type);
            }
        };
        if (conditions.isEmpty()) return body;
        return (s, ctx) -> {
            for (LootItemCondition c : conditions) if (!c.test(ctx)) return s;
            return body.apply(s, ctx);
        };
    }

    // ---------------- conditions ----------------

    static List<LootItemCondition> conditions(JsonObject o) {
        List<LootItemCondition> out = new ArrayList<>();
        if (o.has("conditions")) for (JsonElement c : array(o, "conditions")) out.add(condition(c));
        return out;
    }

    /** Vanilla conditions that are accepted and kept, but always pass here. */
    private static final java.util.Set<String> PASSING_CONDITIONS = java.util.Set.of(
            "entity_properties", "damage_source_properties", "location_check", "entity_scores", "reference",
            "enchantment_active_check");

    public static LootItemCondition condition(JsonElement json) {
        JsonObject o = object(json, "loot condition");
        if (!o.has("condition")) throw new IllegalArgumentException("No key condition in " + o);
        String type = type(o.get("condition"));
        switch (type) {
            case "minecraft:inverted" -> {
                LootItemCondition term = condition(need(o, "term"));
                return ctx -> !term.test(ctx);
            }
            case "minecraft:any_of", "minecraft:alternative" -> {
                List<LootItemCondition> terms = new ArrayList<>();
                for (JsonElement t : array(o, "terms")) terms.add(condition(t));
                return ctx -> terms.stream().anyMatch(t -> t.test(ctx));
            }
            case "minecraft:all_of" -> {
                List<LootItemCondition> terms = new ArrayList<>();
                for (JsonElement t : array(o, "terms")) terms.add(condition(t));
                return ctx -> terms.stream().allMatch(t -> t.test(ctx));
            }
            case "minecraft:random_chance" -> {
                NumberProvider chance = number(need(o, "chance"));
                return ctx -> ctx.getRandom().nextFloat() < chance.getFloat(ctx);
            }
            case "minecraft:random_chance_with_enchanted_bonus" -> {
                // Only unenchanted_chance is read, so the enchanted chance never raises the odds,
                // and a missing key gives 0, so the condition then never passes. In Minecraft the
                // chance follows the attacking entity's level of the named enchantment.
                float chance = o.has("unenchanted_chance") ? o.get("unenchanted_chance").getAsFloat() : 0.0F;
                return ctx -> ctx.getRandom().nextFloat() < chance;
            }
            case "minecraft:random_chance_with_looting" -> {
                // The looting_multiplier key is ignored, so the chance is the same at every
                // Looting level. Minecraft adds the multiplier times the killer's Looting level to
                // the chance.
                float chance = num(o, "chance");
                return ctx -> ctx.getRandom().nextFloat() < chance;
            }
            case "minecraft:survives_explosion" -> {
                return ctx -> {
                    Float radius = ctx.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                    return radius == null || ctx.getRandom().nextFloat() <= 1.0F / radius;
                };
            }
            case "minecraft:killed_by_player" -> {
                return ctx -> ctx.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER) instanceof Player;
            }
            case "minecraft:block_state_property" -> {
                ResourceLocation blockId = location(need(o, "block").getAsString());
                JsonObject props = o.has("properties") ? o.getAsJsonObject("properties") : new JsonObject();
                return ctx -> {
                    BlockState state = ctx.getParamOrNull(LootContextParams.BLOCK_STATE);
                    if (state == null || !blockId.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
                    for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                        Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
                        // A property value written as a min/max range fails here; Minecraft's
                        // state property predicate also accepts ranges.
                        if (p == null || !e.getValue().isJsonPrimitive()) return false;
                        if (!valueName(state, p).equals(e.getValue().getAsString())) return false;
                    }
                    return true;
                };
            }
            case "minecraft:match_tool" -> {
                JsonObject predicate = o.has("predicate") ? o.getAsJsonObject("predicate") : new JsonObject();
                return ctx -> {
                    ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
                    return tool != null && matchesItem(predicate, tool, ctx);
                };
            }
            case "minecraft:table_bonus" -> {
                ResourceLocation ench = location(need(o, "enchantment").getAsString());
                JsonArray chances = array(o, "chances");
                return ctx -> {
                    int level = Math.min(toolEnchantment(ctx, ench), chances.size() - 1);
                    return ctx.getRandom().nextFloat() < chances.get(Math.max(0, level)).getAsFloat();
                };
            }
            case "minecraft:weather_check" -> {
                Boolean raining = o.has("raining") ? o.get("raining").getAsBoolean() : null;
                Boolean thundering = o.has("thundering") ? o.get("thundering").getAsBoolean() : null;
                return ctx -> (raining == null || raining == ctx.getLevel().isRaining())
                        && (thundering == null || thundering == ctx.getLevel().isThundering());
            }
            case "minecraft:time_check" -> {
                Long period = o.has("period") ? o.get("period").getAsLong() : null;
                JsonElement value = need(o, "value");
                return ctx -> {
                    long t = ctx.getLevel().getDayTime();
                    if (period != null) t %= period;
                    return inRange(value, t, ctx);
                };
            }
            case "minecraft:value_check" -> {
                NumberProvider value = number(need(o, "value"));
                JsonElement range = need(o, "range");
                return ctx -> inRange(range, value.getInt(ctx), ctx);
            }
            default -> {
                if (type.startsWith("minecraft:") && PASSING_CONDITIONS.contains(type.substring(10))) return ctx -> true;
                throw new IllegalArgumentException("Unknown loot condition type: " + type);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static boolean inRange(JsonElement range, long v, LootContext ctx) {
        if (range.isJsonPrimitive()) return v == range.getAsLong();
        JsonObject r = range.getAsJsonObject();
        if (r.has("min") && v < number(r.get("min")).getInt(ctx)) return false;
        return !r.has("max") || v <= number(r.get("max")).getInt(ctx);
    }

    /** Item predicate: "items" (id, list or #tag), "count" range, and enchantment requirements. */
    private static boolean matchesItem(JsonObject p, ItemStack stack, LootContext ctx) {
        // Item predicate keys other than items, count and enchantments, such as component or
        // durability checks, are not read, so they never make a match fail; Minecraft's item
        // predicate tests them.
        if (p.has("items")) {
            JsonElement items = p.get("items");
            List<String> ids = new ArrayList<>();
            if (items.isJsonArray()) items.getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
            else ids.add(items.getAsString());
            boolean any = false;
            for (String id : ids) {
                if (id.startsWith("#")) any |= stack.is(TagKey.create(Registries.ITEM, location(id.substring(1))));
                else any |= stack.is(item(id));
            }
            if (!any) return false;
        }
        if (p.has("count") && !inRange(p.get("count"), stack.getCount(), ctx)) return false;
        JsonArray enchantments = null;
        if (p.has("predicates") && p.getAsJsonObject("predicates").has("minecraft:enchantments")) {
            enchantments = p.getAsJsonObject("predicates").getAsJsonArray("minecraft:enchantments");
        } else if (p.has("enchantments")) {
            enchantments = p.getAsJsonArray("enchantments");
        }
        if (enchantments != null) {
            for (JsonElement e : enchantments) {
                JsonObject req = e.getAsJsonObject();
                List<String> ids = new ArrayList<>();
                if (req.has("enchantments")) {
                    JsonElement en = req.get("enchantments");
                    if (en.isJsonArray()) en.getAsJsonArray().forEach(x -> ids.add(x.getAsString()));
                    else ids.add(en.getAsString());
                }
                boolean ok = false;
                for (String id : ids) {
                    int level = enchantmentLevel(ctx, location(id), stack);
                    if (level > 0 && (!req.has("levels") || inRange(req.get("levels"), level, ctx))) ok = true;
                }
                if (!ok) return false;
            }
        }
        return true;
    }

    private static int toolEnchantment(LootContext ctx, ResourceLocation enchantment) {
        ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
        return tool == null ? 0 : enchantmentLevel(ctx, enchantment, tool);
    }

    private static int enchantmentLevel(LootContext ctx, ResourceLocation enchantment, ItemStack stack) {
        Optional<? extends Holder<Enchantment>> holder = ctx.getLevel().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT).getHolder(ResourceKey.create(Registries.ENCHANTMENT, enchantment));
        return holder.isPresent() ? EnchantmentHelper.getItemEnchantmentLevel(holder.get(), stack) : 0;
    }

    // ---------------- JSON helpers ----------------

    private static Item item(String id) {
        ResourceLocation rl = location(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("Unknown item: " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static ResourceLocation location(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) throw new IllegalArgumentException("Not a valid resource location: " + id);
        return rl;
    }

    private static String type(JsonElement e) {
        if (!e.isJsonPrimitive()) throw new IllegalArgumentException("Not a type id: " + e);
        return location(e.getAsString()).toString();
    }

    private static JsonObject object(JsonElement e, String what) {
        if (e == null || !e.isJsonObject()) throw new IllegalArgumentException("Not a " + what + ": " + e);
        return e.getAsJsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) return new JsonArray();
        JsonElement e = o.get(key);
        if (!e.isJsonArray()) throw new IllegalArgumentException("Not a list: " + key + " in " + o);
        return e.getAsJsonArray();
    }

    private static JsonElement need(JsonObject o, String key) {
        if (!o.has(key)) throw new IllegalArgumentException("No key " + key + " in " + o);
        return o.get(key);
    }

    private static float num(JsonObject o, String key) {
        JsonElement e = need(o, key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Not a number: " + key);
        return e.getAsFloat();
    }
}
