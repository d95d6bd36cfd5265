// Stand-in for Minecraft's net.minecraft.advancements.CriteriaTriggers: the known trigger ids and simple checks of their JSON conditions.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class CriteriaTriggers {
    public static final String IMPOSSIBLE = "impossible";
    public static final String TICK = "tick";
    public static final String INVENTORY_CHANGED = "inventory_changed";
    public static final String CONSUME_ITEM = "consume_item";
    public static final String PLACED_BLOCK = "placed_block";
    public static final String PLAYER_KILLED_ENTITY = "player_killed_entity";
    public static final String CHANGED_DIMENSION = "changed_dimension";
    public static final String LOCATION = "location";

    private static final Set<String> KNOWN = Set.of(IMPOSSIBLE, TICK, INVENTORY_CHANGED, CONSUME_ITEM, PLACED_BLOCK,
            PLAYER_KILLED_ENTITY, CHANGED_DIMENSION, LOCATION, "entity_killed_player", "enter_block", "recipe_unlocked",
            "recipe_crafted", "crafter_recipe_crafted", "item_used_on_block", "player_interacted_with_entity",
            "bred_animals", "tame_animal", "slept_in_bed", "hero_of_the_village", "voluntary_exile", "villager_trade",
            "enchanted_item", "filled_bucket", "brewed_potion", "construct_beacon", "used_ender_eye", "summoned_entity",
            "levitation", "effects_changed", "player_hurt_entity", "entity_hurt_player", "item_durability_changed",
            "used_totem", "shot_crossbow", "killed_by_crossbow", "fishing_rod_hooked", "channeled_lightning",
            "cured_zombie_villager", "nether_travel", "target_hit", "started_riding", "fall_from_height",
            "ride_entity_in_lava", "kill_mob_near_sculk_catalyst", "allay_drop_item_on_block",
            "avoid_vibration", "thrown_item_picked_up_by_entity", "thrown_item_picked_up_by_player",
            "player_generates_container_loot", "bee_nest_destroyed", "slide_down_block", "beehive_destroyed",
            "lightning_strike", "using_item", "any_block_use", "default_block_use", "fall_after_explosion");

    private CriteriaTriggers() {}

    public static boolean isKnown(ResourceLocation id) {
        return id.getNamespace().equals("minecraft") && KNOWN.contains(id.getPath());
    }

    /** Awards every not-yet-obtained criterion of this trigger whose conditions pass the test. */
    public static void trigger(ServerPlayer player, String type, Predicate<JsonObject> test) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(type);
        for (AdvancementHolder h : player.server.getAdvancements().getAllAdvancements()) {
            for (Map.Entry<String, Criterion> c : h.value().criteria().entrySet()) {
                // Matches criteria by trigger id alone. The "player" conditions that Minecraft
                // checks on every trigger are never read here, except where the location trigger
                // tests them itself.
                if (!c.getValue().trigger().equals(id)) continue;
                CriterionProgress p = player.getAdvancements().getOrStartProgress(h).getCriterion(c.getKey());
                if (p != null && !p.isDone() && test.test(c.getValue().conditions()))
                    player.getAdvancements().award(h, c.getKey());
            }
        }
    }

    // --- inventory / items -----------------------------------------------------------------

    public static void inventoryChanged(ServerPlayer player) {
        trigger(player, INVENTORY_CHANGED, cond -> {
            if (!cond.has("items")) return true;
            for (JsonElement pred : cond.getAsJsonArray("items")) {
                boolean found = false;
                for (ItemStack s : player.getInventory().items) if (itemMatches(pred, s)) found = true;
                for (ItemStack s : player.getInventory().armor) if (itemMatches(pred, s)) found = true;
                for (ItemStack s : player.getInventory().offhand) if (itemMatches(pred, s)) found = true;
                if (!found) return false;
            }
            return true;
        });
    }

    public static void consumeItem(ServerPlayer player, ItemStack stack) {
        trigger(player, CONSUME_ITEM, cond -> !cond.has("item") || itemMatches(cond.get("item"), stack));
    }

    /** {"items": id | [ids] | "#tag", "count": n | {"min","max"}} against a stack. */
    public static boolean itemMatches(JsonElement predicate, ItemStack stack) {
        // Checks only "items" and "count"; other item predicate fields, such as components, are
        // ignored, while Minecraft requires them to match too.
        if (stack.isEmpty() || !predicate.isJsonObject()) return false;
        JsonObject p = predicate.getAsJsonObject();
        if (p.has("items") && !holderMatches(p.get("items"), stack.getItemHolder(), net.minecraft.core.registries.Registries.ITEM))
            return false;
        return !p.has("count") || inRange(p.get("count"), stack.getCount());
    }

    // --- blocks, entities, places ------------------------------------------------------------

    public static void placedBlock(ServerPlayer player, BlockState state) {
        trigger(player, PLACED_BLOCK, cond -> {
            if (!cond.has("location")) return true;
            // Only the "block" part of location_check conditions is tested; other condition types
            // and other parts of the location predicate, such as state or position, are skipped,
            // while Minecraft requires every condition to hold.
            for (JsonElement check : cond.getAsJsonArray("location")) {
                JsonObject pred = check.getAsJsonObject().getAsJsonObject("predicate");
                if (pred == null || !pred.has("block")) continue;
                JsonObject block = pred.getAsJsonObject("block");
                if (block.has("blocks") && !holderMatches(block.get("blocks"), net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock()),
                        net.minecraft.core.registries.Registries.BLOCK)) return false;
            }
            return true;
        });
    }

    public static void killedEntity(ServerPlayer player, Entity killed) {
        // A "killing_blow" damage-source condition is ignored here, while Minecraft also tests it.
        trigger(player, PLAYER_KILLED_ENTITY, cond -> !cond.has("entity") || entityMatches(cond.get("entity"), killed));
    }

    public static void changedDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        trigger(player, CHANGED_DIMENSION, cond ->
                (!cond.has("from") || cond.get("from").getAsString().equals(from.location().toString()))
                        && (!cond.has("to") || cond.get("to").getAsString().equals(to.location().toString())));
    }

    public static void location(ServerPlayer player) {
        trigger(player, LOCATION, cond -> !cond.has("player") || entityMatches(cond.get("player"), player));
    }

    public static void tick(ServerPlayer player) {
        trigger(player, TICK, cond -> true);
    }

    /** An entity predicate: a list of entity_properties conditions, or one predicate object. */
    private static boolean entityMatches(JsonElement json, Entity entity) {
        if (json.isJsonArray()) {
            for (JsonElement c : json.getAsJsonArray()) {
                JsonObject o = c.getAsJsonObject();
                // Conditions without a "predicate" entry, which are loot conditions other than
                // entity_properties, pass here, while Minecraft evaluates each of them.
                if (o.has("predicate") && !entityPredicate(o.getAsJsonObject("predicate"), entity)) return false;
            }
            return true;
        }
        return !json.isJsonObject() || entityPredicate(json.getAsJsonObject(), entity);
    }

    private static boolean entityPredicate(JsonObject p, Entity entity) {
        // Only "type" and the location's "dimension" and "biomes" are tested; every other entity
        // predicate field is ignored, unlike Minecraft.
        if (p.has("type") && !holderMatches(p.get("type"), entity.getType().builtInRegistryHolder(),
                net.minecraft.core.registries.Registries.ENTITY_TYPE)) return false;
        if (p.has("location")) {
            JsonObject loc = p.getAsJsonObject("location");
            if (loc.has("dimension") && !loc.get("dimension").getAsString()
                    .equals(entity.level().dimension().location().toString())) return false;
            if (loc.has("biomes") && !holderMatches(loc.get("biomes"), entity.level().getBiome(entity.blockPosition()),
                    net.minecraft.core.registries.Registries.BIOME)) return false;
        }
        return true;
    }

    // --- helpers -------------------------------------------------------------------------------

    /** "id", "#tag" or ["id", ...] against a holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> boolean holderMatches(JsonElement spec, Holder<T> holder, ResourceKey registry) {
        if (spec.isJsonArray()) {
            for (JsonElement e : (JsonArray) spec) if (holderMatches(e, holder, registry)) return true;
            return false;
        }
        String s = spec.getAsString();
        if (s.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.tryParse(s.substring(1));
            return tag != null && holder.is((TagKey<T>) TagKey.create(registry, tag));
        }
        ResourceLocation id = ResourceLocation.tryParse(s);
        return id != null && holder.is(id);
    }

    private static boolean inRange(JsonElement range, int value) {
        if (range.isJsonPrimitive()) return value == range.getAsInt();
        JsonObject r = range.getAsJsonObject();
        return (!r.has("min") || value >= r.get("min").getAsDouble()) && (!r.has("max") || value <= r.get("max").getAsDouble());
    }
}
