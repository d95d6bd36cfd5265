/*
 * Controls loot tables through four rule kinds: a disabled set, a locked map to unlock tags, full
 * JSON overrides, and injections that add extra rolls from a source table into target tables. load
 * reads the rules file and the override JSON files from a generated datapack folder, while save
 * writes both back and reports whether overrides changed, so that reload can reselect that pack
 * and reload server resources. addPackFinder exposes the folder as a built-in server data pack.
 * apply receives generated loot with its context and returns empty loot for disabled or locked
 * tables, substitutes freshly parsed overrides, appends injection rolls and finally passes the
 * list to WorldRules.stripLoot. The event handlers cancel opening or breaking containers whose
 * loot table is locked for the player, and sync pushes the current status to clients.
 */
package dev.velvevo.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.velvevo.network.Payloads;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Loot-Tabellen überschreiben / deaktivieren / sperren.
 *
 * Überschriebene Tabellen landen im generierten Datapack velvevo/loot_tables
 * (über einen eigenen Pack-Finder eingehängt). Deaktivierte Tabellen liefern
 * in {@link #apply} keine Beute.
 */
public final class LootRules {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Insertion order is kept so save writes disabled ids in the order they were added.
     */
    public static final Set<ResourceLocation> disabled = new LinkedHashSet<>();
    /** Gesperrte Loot-Tabellen → Freischalt-Tag. */
    public static final Map<ResourceLocation, String> locked = new TreeMap<>();
    /**
     * Raw override JSON per table id; these are mirrored as files under the generated pack by save
     * and read back by load.
     */
    public static final Map<ResourceLocation, JsonElement> overrides = new TreeMap<>();
    /**
     * Parsed override tables set in this session; apply uses them directly so a new override takes
     * effect before any datapack reload, and reloaded clears them.
     */
    private static final Map<ResourceLocation, LootTable> pending = new HashMap<>();
    /**
     * Set by setOverride and removeOverride, read and reset by save to tell the caller whether a
     * reload is needed.
     */
    private static boolean overridesChanged;

    /**
     * Used both as the pack's location id in addPackFinder and as the selection id in reload, so
     * the two must match.
     */
    public static final String PACK_ID = "velvevo/loot_tables";

    private LootRules() {}

    public static Path packDir() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("datapack");
    }

    private static Path rulesFile() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("loot_tables.json");
    }

    /**
     * Example: minecraft:chests/foo maps to data/minecraft/loot_table/chests/foo.json under the
     * pack folder, the same layout load parses back.
     */
    private static Path tableFile(ResourceLocation id) {
        return packDir().resolve("data").resolve(id.getNamespace()).resolve("loot_table")
                .resolve(id.getPath() + ".json");
    }

    /** Legt Pack-Ordner + pack.mcmeta an. */
    public static void ensurePack() {
        try {
            // The data folder must exist because save walks it and Files.walk fails on a missing
            // start directory.
            Files.createDirectories(packDir().resolve("data"));
            Path meta = packDir().resolve("pack.mcmeta");
            // pack.mcmeta is written only when absent, so an existing file is left untouched.
            if (!Files.exists(meta))
                Files.writeString(meta, """
                        {
                          "pack": {
                            "pack_format": 48,
                            "description": "Velvevo – custom loot tables"
                          }
                        }
                        """);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers continue with a possibly missing
            // pack.
            LOGGER.error("Velvevo: Konnte Datapack-Ordner nicht anlegen", e);
        }
    }

    public static void load() {
        // Every rule collection and the injection index are reset first, so load fully replaces
        // state instead of merging.
        disabled.clear();
        injections.clear();
        index = null;
        locked.clear();
        overrides.clear();
        pending.clear();
        overridesChanged = false;
        try {
            if (Files.exists(rulesFile())) {
                // A malformed entry, such as a non-string id, throws and ends the rest of the
                // rules read; the catch below logs it.
                JsonObject root = JsonParser.parseString(Files.readString(rulesFile())).getAsJsonObject();
                if (root.has("disabled"))
                    for (JsonElement e : root.getAsJsonArray("disabled")) {
                        // Invalid ids make tryParse return null and are skipped silently.
                        ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                        if (id != null) disabled.add(id);
                    }
                if (root.has("inject"))
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("inject").entrySet()) {
                        ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                        // Injection values that are not arrays are ignored.
                        if (id != null && e.getValue().isJsonArray())
                            injections.put(id, e.getValue().getAsJsonArray());
                    }
                if (root.has("locked"))
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("locked").entrySet()) {
                        ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                        if (id != null) locked.put(id, e.getValue().getAsString());
                    }
            }
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte Loot-Regeln nicht lesen", e);
        }
        try {
            // Override files are read in a separate try so a broken rules file does not prevent
            // loading overrides.
            Path data = packDir().resolve("data");
            if (Files.isDirectory(data))
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        // data/<ns>/loot_table/<path...>.json
                        Path rel = data.relativize(p);
                        // Only paths of the form namespace/loot_table/... with at least three
                        // parts count; other JSON files in the pack are ignored.
                        if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("loot_table")) continue;
                        String ns = rel.getName(0).toString();
                        // Backslashes are normalised so Windows paths form valid ids; example:
                        // minecraft, loot_table, chests, foo.json gives minecraft:chests/foo after
                        // the extension is cut.
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        path = path.substring(0, path.length() - ".json".length());
                        ResourceLocation id = ResourceLocation.tryParse(ns + ":" + path);
                        if (id != null) {
                            try {
                                // Loaded overrides only go into the JSON map, not pending, since
                                // these files are already served by the datapack; a bad file is
                                // logged and skipped without stopping the walk.
                                overrides.put(id, JsonParser.parseString(Files.readString(p)));
                            } catch (Exception ex) {
                                LOGGER.error("Velvevo: Konnte Loot-Tabelle {} nicht lesen", p, ex);
                            }
                        }
                    }
                }
        } catch (Exception e) {
            // A failure while walking the pack folder stops the rest of the override read.
            LOGGER.error("Velvevo: Konnte Loot-Regeln nicht lesen", e);
        }
    }

    /** @return true wenn das Pack neu geladen werden muss (Overrides geändert). */
    public static boolean save() {
        // The rules file stores disabled, locked and inject; overrides are stored as separate
        // table files instead.
        JsonObject root = new JsonObject();
        JsonArray d = new JsonArray();
        disabled.forEach(id -> d.add(id.toString()));
        root.add("disabled", d);
        JsonObject l = new JsonObject();
        locked.forEach((k, v) -> l.addProperty(k.toString(), v));
        root.add("locked", l);
        JsonObject inj = new JsonObject();
        injections.forEach((k, v) -> inj.add(k.toString(), v));
        root.add("inject", inj);
        try {
            Files.createDirectories(rulesFile().getParent());
            Files.writeString(rulesFile(), GSON.toJson(root));
            // Ensures the pack folder and metadata exist before the data folder is walked.
            ensurePack();
            // data/ neu aufbauen, dann verbleibende Overrides schreiben
            Path data = packDir().resolve("data");
            // Every JSON file whose path contains loot_table is deleted first, so overrides
            // removed since the last save disappear from disk before current ones are rewritten.
            try (Stream<Path> files = Files.walk(data)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".json") && f.toString().contains("loot_table"))
                        .toList())
                    Files.delete(p);
            }
            for (var e : overrides.entrySet()) {
                Path file = tableFile(e.getKey());
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(e.getValue()));
            }
        } catch (Exception e) {
            // Any I/O failure is logged; the changed flag is still returned and reset below.
            LOGGER.error("Velvevo: Konnte Loot-Regeln nicht speichern", e);
        }
        boolean reload = overridesChanged;
        overridesChanged = false;
        return reload;
    }

    /** Nach jedem Datapack-Reload: Override-Cache leeren. */
    public static void reloaded() {
        // After a reload the registry serves the pack's tables, so the parsed copies are no longer
        // needed.
        pending.clear();
    }

    /** Loot-Relevantes neu einlesen: Pack selektieren, Reload, Caches neu an die Spieler. */
    public static void reload(MinecraftServer server) {
        PackRepository repo = server.getPackRepository();
        // Rescanning pack sources makes the generated pack available even if it was empty or new
        // at startup.
        repo.reload();
        List<String> selected = new ArrayList<>(repo.getSelectedIds());
        // The pack is added to the selection only if missing and known to the repository, so it is
        // never listed twice.
        if (!selected.contains(PACK_ID) && repo.isAvailable(PACK_ID))
            selected.add(PACK_ID);
        // The follow-up runs on the server thread once the reload finishes, clearing pending and
        // resyncing villager trades and loot status to all players.
        server.reloadResources(selected).thenRunAsync(() -> {
            reloaded();
            VillagerTrades.sync(null);
            sync(null);
        }, server);
    }

    public static void addPackFinder(AddPackFindersEvent event) {
        // Only server data packs get the loot folder; resource pack discovery is left alone.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        // The folder and pack.mcmeta are created first because reading the pack metadata needs
        // them.
        ensurePack();
        event.addRepositorySource(consumer -> {
            PackLocationInfo info = new PackLocationInfo(PACK_ID,
                    Component.literal("Velvevo loot tables"), PackSource.BUILT_IN, Optional.empty());
            // Immer aktiv und oben eingereiht.
            Pack pack = Pack.readMetaAndCreate(info,
                    new PathPackResources.PathResourcesSupplier(packDir()), PackType.SERVER_DATA,
                    new PackSelectionConfig(true, Pack.Position.TOP, false));
            // A null pack, for example when the metadata cannot be read, is simply not offered.
            if (pack != null) consumer.accept(pack);
        });
    }

    /** Speichert eine Tabellen-JSON; null bei Erfolg, sonst Fehlertext. */
    @Nullable
    public static String setOverride(MinecraftServer server, ResourceLocation id, JsonElement json) {
        // Registry-aware ops let the codec resolve references to registry entries while parsing.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        DataResult<LootTable> result = LootTable.DIRECT_CODEC.parse(ops, json);
        // On a parse error nothing is stored and the codec's message is returned to the caller.
        if (result.error().isPresent()) return result.error().get().message();
        overrides.put(id, json);
        // The parsed table goes into pending so apply uses it immediately, before save and reload
        // bring it in through the datapack.
        pending.put(id, result.getOrThrow());
        overridesChanged = true;
        return null;
    }

    public static void removeOverride(ResourceLocation id) {
        // The change flag is set only when an override actually existed; pending is cleared
        // regardless so apply stops substituting its own parsed copy.
        if (overrides.remove(id) != null) overridesChanged = true;
        pending.remove(id);
    }

    /** Tabellen-JSON: Override, sonst aus der Registry; null wenn unbekannt. */
    @Nullable
    public static String tableJson(MinecraftServer server, ResourceLocation id) {
        // A stored override is returned as stored, even before any reload has made it active.
        JsonElement override = overrides.get(id);
        if (override != null) return GSON.toJson(override);
        LootTable table = server.reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
        // The registry returns LootTable.EMPTY for unknown ids, which is reported as null.
        if (table == LootTable.EMPTY) return null;
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // If encoding the registry table fails, null is returned as for an unknown table.
        return LootTable.DIRECT_CODEC.encodeStart(ops, table).result()
                .map(GSON::toJson).orElse(null);
    }

    public static void sync(@Nullable ServerPlayer target) {
        // Injection arrays are sent as JSON strings.
        Map<ResourceLocation, String> inj = new HashMap<>();
        injections.forEach((k, v) -> inj.put(k, v.toString()));
        // The payload gets copies, so later edits to these collections do not alter a built
        // payload.
        var payload = new Payloads.LootStatus(new HashSet<>(disabled), new HashMap<>(locked),
                new HashSet<>(overrides.keySet()), inj);
        if (target != null) PacketDistributor.sendToPlayer(target, payload);
        else PacketDistributor.sendToAllPlayers(payload);
    }

    // ── Auswertung ──────────────────────────────────────────────

    public static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generated, LootContext ctx) {
        // Loot rolled without a table id is passed through untouched.
        ResourceLocation id = ctx.getQueriedLootTableId();
        if (id == null) return generated;
        if (disabled.contains(id)) return new ObjectArrayList<>();
        String lock = locked.get(id);
        if (lock != null) {
            ServerPlayer player = player(ctx);
            // With no player found in the context, a locked table always yields nothing; a found
            // player gets loot if creative or if the tag is unlocked.
            if (player == null || !player.isCreative()
                    && !RecipeOverrides.isUnlocked(player, lock))
                return new ObjectArrayList<>();
        }

        ObjectArrayList<ItemStack> result = generated;
        // A pending override replaces the generated loot entirely by rolling the parsed table with
        // the same context.
        LootTable override = pending.get(id);
        if (override != null) {
            result = new ObjectArrayList<>();
            override.getRandomItemsRaw(ctx, result::add);
        }

        // Injektionen: zusätzliche Würfe aus anderen Quelltabellen
        List<Injection> extra = injectionIndex().get(id);
        if (extra != null)
            for (Injection inj : extra) {
                // A table injecting into itself is skipped.
                if (inj.source().equals(id)) continue;
                // nextFloat is in [0,1), so chance 1 always passes, 0 never does, and 0.25 passes
                // about a quarter of the time.
                if (ctx.getRandom().nextFloat() >= inj.chance()) continue;
                LootTable src = pending.get(inj.source());
                // A pending override of the source table is preferred over the registry's version.
                if (src == null)
                    src = ctx.getLevel().getServer().reloadableRegistries()
                            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, inj.source()));
                if (src == LootTable.EMPTY) continue;
                // The list is copied the first time an injection adds items, so the generated list
                // passed in is not mutated.
                if (result == generated) result = new ObjectArrayList<>(generated);
                src.getRandomItemsRaw(ctx, result::add);
            }

        // The final list, possibly still the original, is filtered by WorldRules with the
        // context's player, which may be null.
        return WorldRules.stripLoot(result, player(ctx));
    }

    /** Injektionen: Quelltabelle → JSON-Array aus Einträgen mit "chance" (Prozent) und "tables" (Zieltabellen). */
    public static final Map<ResourceLocation, JsonArray> injections = new TreeMap<>();
    @Nullable
    private static Map<ResourceLocation, List<Injection>> index;

    /**
     * Chance is a fraction from 0 to 1, not a percentage.
     */
    private record Injection(ResourceLocation source, float chance) {}

    private static Map<ResourceLocation, List<Injection>> injectionIndex() {
        if (index == null) {
            Map<ResourceLocation, List<Injection>> map = new HashMap<>();
            injections.forEach((source, arr) -> {
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // Percent is clamped then divided: 30 gives 0.3, 150 gives 1.0, -5 gives 0; a
                    // missing chance means 1.
                    float chance = o.has("chance")
                            ? (float) Math.max(0, Math.min(100, o.get("chance").getAsDouble())) / 100f : 1f;
                    // Entries without tables are skipped.
                    if (!o.has("tables")) continue;
                    // The index is inverted to key by target table, so apply finds injections by
                    // the id currently being rolled; a target listed twice gets two entries.
                    for (JsonElement t : o.getAsJsonArray("tables")) {
                        ResourceLocation target = ResourceLocation.tryParse(t.getAsString());
                        if (target != null)
                            map.computeIfAbsent(target, k -> new ArrayList<>()).add(new Injection(source, chance));
                    }
                }
            });
            index = map;
        }
        return index;
    }

    public static void setInjections(ResourceLocation source, @Nullable JsonArray arr) {
        // A null or empty array removes the source's injections entirely.
        if (arr == null || arr.isEmpty()) injections.remove(source);
        else injections.put(source, arr);
        index = null;
    }

    @Nullable
    private static ServerPlayer player(LootContext ctx) {
        // Parameters are tried in this order, and the first that is a server player, or a
        // projectile owned by one, decides the result.
        for (LootContextParam<?> param : new LootContextParam[]{
                LootContextParams.THIS_ENTITY, LootContextParams.LAST_DAMAGE_PLAYER,
                LootContextParams.ATTACKING_ENTITY}) {
            Object o = ctx.getParamOrNull(param);
            if (o instanceof ServerPlayer p) return p;
            if (o instanceof Projectile proj
                    && proj.getOwner() instanceof ServerPlayer owner) return owner;
        }
        return null;
    }

    /** Freischalt-Tag, das die Tabelle sperrt (null bei Creative/kein solches). */
    @Nullable
    public static String lockedFor(ServerPlayer player,
            @Nullable ResourceKey<LootTable> table) {
        // A null table key or a creative player never counts as locked.
        if (table == null || player.isCreative()) return null;
        ResourceLocation id = table.location();
        String lock = locked.get(id);
        if (lock != null && !RecipeOverrides.isUnlocked(player, lock)) return lock;
        return null;
    }

    // ── Sperren für Container-Loot ──────────────────────────────
    // Öffnen bzw. Abbauen von Containern mit gesperrter Loot-Tabelle wird abgebrochen.

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only block entities that implement RandomizableContainer are checked; other blocks are
        // left alone.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof RandomizableContainer rc) {
            String lock = lockedFor(player, rc.getLootTable());
            if (lock != null) {
                // Cancelling stops the container from opening, and the message names the tag
                // needed.
                event.setCanceled(true);
                player.displayClientMessage(Component.translatable("velvevo.loot.locked",
                        RecipeOverrides.describe(lock)), true);
            }
        }
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        // Entities implementing ContainerEntity, such as chest minecarts, are checked the same way
        // as container blocks.
        if (target instanceof ContainerEntity ce) {
            String lock = lockedFor(player, ce.getLootTable());
            if (lock != null) {
                event.setCanceled(true);
                player.displayClientMessage(Component.translatable("velvevo.loot.locked",
                        RecipeOverrides.describe(lock)), true);
            }
        }
    }

    /** Verhindert das Abbauen von Containern mit gesperrter Loot-Tabelle. */
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Same check as on opening, so a locked container cannot be broken to reach its loot.
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof RandomizableContainer rc) {
            String lock = lockedFor(player, rc.getLootTable());
            if (lock != null) {
                event.setCanceled(true);
                player.displayClientMessage(Component.translatable("velvevo.loot.locked",
                        RecipeOverrides.describe(lock)), true);
            }
        }
    }
}
