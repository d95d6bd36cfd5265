/*
 * Reads a per-profession trade configuration from JSON and applies it when the game rebuilds
 * villager or wandering-trader trade tables. For each configured entry, the existing offers can be
 * cleared and configured listings are appended. load runs lazily on the first trade event if
 * nothing has loaded it yet. set edits the in-memory map and marks it changed; save writes the map
 * back and reports whether edits happened since the previous save. sync sends the configuration
 * plus a preview of the built-in trade tables to one player or to all players. The preview is
 * computed once and dropped when villager trades rebuild, and listings created here are remembered
 * by identity so the preview leaves them out.
 */
package dev.velvevo.recipe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.velvevo.network.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades.ItemListing;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.BasicItemListing;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Villager-Handel. Konfig unter config/velvevo/villager_trades.json:
 * { "<villager_profession>": { "trades": [ {...} ], "replace": bool } }.
 * Items sind per ItemStack-Codec kodierte JSONs; "level" wird auf
 * Handelslevel 1-5 begrenzt, beim Wanderer gilt level >= 2 als "Rare".
 */
public final class VillagerTrades {

    /**
     * Key for the wandering trader's entry in the same map; it is not a profession id, so
     * onWandererTrades looks it up directly.
     */
    public static final ResourceLocation WANDERER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "wandering_trader");

    /**
     * Profession id mapped to an object with optional "trades" and "replace". The TreeMap keeps
     * the saved file and the sync payload ordered by id, and the stored JsonObjects are handed out
     * as-is by save and sync.
     */
    public static final Map<ResourceLocation, JsonObject> config = new TreeMap<>();
    /**
     * Set by the first load, so the event handlers read the file on their own at most once.
     */
    private static boolean loaded;
    /**
     * Cleared by load and save, set by every call to set.
     */
    private static boolean changed;

    /** Identitäten unserer eigenen Listings, damit die Vorschau sie auslässt. */
    private static final Set<ItemListing> OURS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("villager_trades.json");
    }

    /**
     * Clearing first means entries deleted from the file vanish on reload, and a missing file
     * leaves the map empty. Keys that are not valid resource locations, or values that are not
     * objects, are skipped silently. If the root is not an object, the error is only logged and
     * the map stays empty.
     */
    public static void load() {
        config.clear();
        // Marked as loaded before reading, so an unreadable file is not retried on every trade
        // event.
        loaded = true;
        changed = false;
        var path = file();
        if (!Files.exists(path)) {
            return;
        }
        try {
            var in = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            for (var e : in.entrySet()) {
                var id = ResourceLocation.tryParse(e.getKey());
                if (id != null && e.getValue().isJsonObject()) {
                    config.put(id, e.getValue().getAsJsonObject());
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().error("Velvevo: Konnte {} nicht lesen", path, e);
        }
    }

    /** Schreibt die Konfig; true = seit dem letzten Speichern gab es Änderungen. */
    public static boolean save() {
        var out = new JsonObject();
        config.forEach((k, v) -> out.add(k.toString(), v));
        var path = file();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(out));
        } catch (Exception e) {
            LogUtils.getLogger().error("Velvevo: Konnte {} nicht speichern", path, e);
        }
        // The flag is reported and reset even when writing failed, because the catch only logs.
        boolean c = changed;
        changed = false;
        return c;
    }

    /** Profession-Konfig setzen/entfernen (null oder ohne Wirkung = löschen). */
    public static void set(ResourceLocation profession, @Nullable JsonObject cfg) {
        // An entry is kept only if it has an effect: "replace" true, or a non-empty "trades"
        // array. For example, {"replace": false, "trades": []} removes the profession. changed is
        // set in both branches.
        if (cfg != null && ((cfg.has("replace") && cfg.get("replace").getAsBoolean())
                || (cfg.has("trades") && !cfg.getAsJsonArray("trades").isEmpty()))) {
            config.put(profession, cfg);
        } else {
            config.remove(profession);
        }
        changed = true;
    }

    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (!loaded) {
            load();
        }
        previewCache = null; // Snapshot ist veraltet
        var id = BuiltInRegistries.VILLAGER_PROFESSION.getKey(event.getType());
        var cfg = config.get(id);
        if (cfg == null) {
            return;
        }
        var trades = event.getTrades();
        // Each level list is cleared in place rather than removed, so configured trades are then
        // added to the emptied lists.
        if (cfg.has("replace") && cfg.get("replace").getAsBoolean()) {
            trades.values().forEach(List::clear);
        }
        for (var t : trades(cfg, event.getRegistryAccess())) {
            // Recorded by identity before insertion, so levels() can recognise it later in the
            // shared trade tables.
            OURS.add(t.listing());
            // Levels are clamped to 1–5: a configured level 0 lands in 1 and level 9 in 5. A
            // missing level list is created on demand.
            trades.computeIfAbsent(Math.max(1, Math.min(5, t.level())), k -> new ArrayList<>())
                    .add(t.listing());
        }
    }

    public static void onWandererTrades(WandererTradesEvent event) {
        if (!loaded) {
            load();
        }
        var cfg = config.get(WANDERER);
        if (cfg == null) {
            return;
        }
        if (cfg.has("replace") && cfg.get("replace").getAsBoolean()) {
            event.getGenericTrades().clear();
            event.getRareTrades().clear();
        }
        // Only the numeric level chooses the pool: 2 or more goes to rare, while 1, a missing
        // level (default 1), or a negative value goes to generic. Levels are not clamped here.
        for (var t : trades(cfg, event.getRegistryAccess())) {
            OURS.add(t.listing());
            (t.level() >= 2 ? event.getRareTrades() : event.getGenericTrades()).add(t.listing());
        }
    }

    /**
     * Carries the raw configured level; the callers apply the clamping or the rare/generic split.
     */
    private record Trade(int level, ItemListing listing) {}

    private static List<Trade> trades(JsonObject cfg, HolderLookup.Provider regs) {
        var out = new ArrayList<Trade>();
        if (!cfg.has("trades")) {
            return out;
        }
        // Registry-aware ops let the ItemStack codec resolve registry references inside the item
        // JSON.
        var ops = regs.createSerializationContext(JsonOps.INSTANCE);
        for (var el : cfg.getAsJsonArray("trades")) {
            try {
                var o = el.getAsJsonObject();
                // An item value that fails to parse becomes EMPTY. An empty buy or sell then skips
                // the entry at the check below, while buy2 is optional and may stay EMPTY.
                var buy = ItemStack.OPTIONAL_CODEC.parse(ops, o.get("buy"))
                        .result().orElse(ItemStack.EMPTY);
                var buy2 = o.has("buy2")
                        ? ItemStack.OPTIONAL_CODEC.parse(ops, o.get("buy2")).result().orElse(ItemStack.EMPTY)
                        : ItemStack.EMPTY;
                var sell = ItemStack.OPTIONAL_CODEC.parse(ops, o.get("sell"))
                        .result().orElse(ItemStack.EMPTY);
                if (buy.isEmpty() || sell.isEmpty()) {
                    continue;
                }
                // Defaults when a key is absent: 12 uses, 2 xp, price multiplier 0.05, level 1. A
                // non-numeric value throws, and the catch drops only this entry.
                int maxUses = o.has("max_uses") ? o.get("max_uses").getAsInt() : 12;
                int xp = o.has("xp") ? o.get("xp").getAsInt() : 2;
                float mult = o.has("price_mult") ? o.get("price_mult").getAsFloat() : 0.05f;
                out.add(new Trade(o.has("level") ? o.get("level").getAsInt() : 1,
                        new BasicItemListing(buy, buy2, sell, maxUses, xp, mult)));
            } catch (Exception ignored) {
                // kaputter Eintrag wird ignoriert, der Rest bleibt gültig
            }
        }
        return out;
    }

    /** @param target null = an alle Spieler; sonst nur an diesen. */
    public static void sync(@Nullable ServerPlayer target) {
        // Without a target, the current server is used; when no server is running it is null and
        // nothing is sent.
        var server = target != null
                ? target.server
                : ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // The payload is one JSON string: {"config": {id: entry, ...}, "professions": preview}.
        var root = new JsonObject();
        var cfg = new JsonObject();
        config.forEach((k, v) -> cfg.add(k.toString(), v));
        root.add("config", cfg);
        root.add("professions", preview(server));
        var payload = new Payloads.TradeStatus(root.toString());
        if (target != null) {
            PacketDistributor.sendToPlayer(target, payload);
        } else {
            PacketDistributor.sendToAllPlayers(payload);
        }
    }

    // ---- Vorschau: aktuelle Standard-Handelstabellen als JSON ----

    /** Einmal berechnet (Seed 42); reset in onVillagerTrades. */
    private static @Nullable JsonObject previewCache;

    /**
     * Builds one object per registered profession, holding an icon item id and its trade levels,
     * plus a wanderer entry with a lead icon. The result is cached until onVillagerTrades clears
     * it.
     */
    private static JsonObject preview(MinecraftServer server) {
        if (previewCache != null) {
            return previewCache;
        }
        var out = new JsonObject();
        var level = server.overworld();
        var ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // The throwaway villager and the fixed-seed random feed getOffer, so randomized listings
        // give the same sample each time the preview is rebuilt. The one random is shared across
        // all professions, so each sample also depends on registry iteration order.
        var dummy = new Villager(EntityType.VILLAGER, level);
        var rand = RandomSource.create(42L);
        for (var prof : BuiltInRegistries.VILLAGER_PROFESSION) {
            var id = BuiltInRegistries.VILLAGER_PROFESSION.getKey(prof);
            var p = new JsonObject();
            p.addProperty("icon", BuiltInRegistries.ITEM.getKey(jobSite(prof)).toString());
            var map = net.minecraft.world.entity.npc.VillagerTrades.TRADES.get(prof);
            // A profession without a table gets an empty "levels" object instead of being omitted.
            p.add("levels", levels(map == null ? Map.of() : map, dummy, rand, ops));
            out.add(id.toString(), p);
        }
        var w = new JsonObject();
        w.addProperty("icon", "minecraft:lead");
        w.add("levels", levels(net.minecraft.world.entity.npc.VillagerTrades.WANDERING_TRADER_TRADES,
                dummy, rand, ops));
        out.add(WANDERER.toString(), w);
        return previewCache = out;
    }

    /**
     * Maps each level key (as a string, e.g. "1") to an array of {buy, buy2?, sell} item JSON.
     * Listings that yield null or throw are left out, but the level key is still written even if
     * its array ends up empty.
     */
    private static JsonObject levels(Map<Integer, ItemListing[]> map, Villager dummy,
                                     RandomSource rand, DynamicOps<JsonElement> ops) {
        var levels = new JsonObject();
        map.forEach((lvl, listings) -> {
            var arr = new JsonArray();
            for (var l : listings) {
                if (OURS.contains(l)) {
                    continue; // unsere eigenen Trades stehen schon in der Konfig
                }
                try {
                    var offer = l.getOffer(dummy, rand);
                    if (offer == null) {
                        continue;
                    }
                    var t = new JsonObject();
                    t.add("buy", ItemStack.OPTIONAL_CODEC
                            .encodeStart(ops, offer.getCostA()).getOrThrow());
                    // buy2 is written only for a non-empty second cost, matching how trades()
                    // treats a missing buy2.
                    if (!offer.getCostB().isEmpty()) {
                        t.add("buy2", ItemStack.OPTIONAL_CODEC
                                .encodeStart(ops, offer.getCostB()).getOrThrow());
                    }
                    t.add("sell", ItemStack.OPTIONAL_CODEC
                            .encodeStart(ops, offer.getResult()).getOrThrow());
                    arr.add(t);
                } catch (Exception ignored) {
                    // Listing lässt sich nicht vorberechnen
                }
            }
            levels.add(String.valueOf(lvl), arr);
        });
        return levels;
    }

    /**
     * Returns the item of the first matching block state of the first POI type that satisfies the
     * profession's job-site predicate. It falls back to an emerald when no type matches or when
     * that block has no item (AIR).
     */
    private static Item jobSite(VillagerProfession prof) {
        for (var poi : BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders().toList()) {
            if (prof.heldJobSite().test(poi)) {
                var states = poi.value().matchingStates();
                if (!states.isEmpty()) {
                    var item = states.iterator().next().getBlock().asItem();
                    if (item != Items.AIR) {
                        return item;
                    }
                }
            }
        }
        return Items.EMERALD;
    }

    private VillagerTrades() {}
}
