package dev.velvevo.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import dev.velvevo.event.EventEngine;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Rezept-Anpassungen: ausgeschaltete Rezepte und Ausgaben, Sperren und eigene Rezepte.
 * Sie werden bei jedem Rezept-Reload auf die geladenen Rezepte angewendet, in
 * {@code config/velvevo/recipes.json} gespeichert und an die Clients gesendet.
 */
public final class RecipeOverrides {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Dauerhaft ausgeschaltet (persistiert). */
    public static final Set<ResourceLocation> disabled = new LinkedHashSet<>();

    /** Gesperrte Rezepte (persistiert) → Sperr-Wert, z. B. {@code quest:<id>} oder {@code stage:<name>}. */
    public static final Map<ResourceLocation, String> locked = new TreeMap<>();

    /** Sperren pro Ausgabe-Item (persistiert) → Sperr-Wert. */
    public static final Map<ResourceLocation, String> lockedOutputs = new TreeMap<>();

    /** Ausgabe-Items, deren Rezepte alle ausgeschaltet sind (persistiert). */
    public static final Set<ResourceLocation> disabledOutputs = new LinkedHashSet<>();

    /** Von Velvevo selbst erzeugte Rezepte, als Codec-JSON (persistiert). */
    public static final Map<ResourceLocation, JsonElement> custom = new TreeMap<>();

    /** Craft limits per recipe and per output item, see {@link RecipeLimits} (not persisted). */
    public static final Map<ResourceLocation, RecipeLimits.Limit> limits = new TreeMap<>();
    public static final Map<ResourceLocation, RecipeLimits.Limit> limitedOutputs = new TreeMap<>();

    /** Zuletzt geladene Original-Rezepte (inkl. Datapacks & Addons). */
    private static List<RecipeHolder<?>> original = List.of();

    @Nullable
    private static HolderLookup.Provider registries;

    private RecipeOverrides() {}

    /**
     * Always resolves against the current config directory, so the location follows a changed game
     * directory without caching.
     */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("recipes.json");
    }

    /**
     * Clears every collection first: a missing file means no overrides at all. A read error logs
     * and keeps whatever entries were parsed before it.
     */
    public static void load() {
        disabled.clear();
        disabledOutputs.clear();
        locked.clear();
        lockedOutputs.clear();
        custom.clear();
        Path file = file();
        if (!Files.exists(file)) return;
        try {
            // A root that is not a JSON object throws here and ends up in the catch below.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            readIds(root, "disabled", disabled);
            readIds(root, "disabled_outputs", disabledOutputs);
            readMap(root, "locked", locked);
            readMap(root, "locked_outputs", lockedOutputs);
            // Custom recipes stay raw JSON at this point; they are only parsed in build(), once
            // registries are known.
            if (root.has("custom")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("custom").entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    if (id != null) custom.put(id, e.getValue());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte {} nicht lesen", file, e);
        }
    }

    /**
     * Unparseable ids are skipped silently. A non-string element throws and aborts the rest of
     * load().
     */
    private static void readIds(JsonObject root, String key, Set<ResourceLocation> out) {
        if (!root.has(key)) return;
        for (JsonElement e : root.getAsJsonArray(key)) {
            ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
            if (id != null) out.add(id);
        }
    }

    private static void readMap(JsonObject root, String key, Map<ResourceLocation, String> out) {
        if (!root.has(key)) return;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(key).entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
            if (id != null) out.put(id, e.getValue().getAsString());
        }
    }

    /**
     * Empty collections are still written as empty arrays or objects. A write failure is only
     * logged, and the in-memory state stays as it is.
     */
    public static void save() {
        JsonObject root = new JsonObject();
        root.add("disabled", toArray(disabled));
        root.add("disabled_outputs", toArray(disabledOutputs));
        root.add("locked", toObject(locked));
        root.add("locked_outputs", toObject(lockedOutputs));
        JsonObject c = new JsonObject();
        custom.forEach((id, json) -> c.add(id.toString(), json));
        root.add("custom", c);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root));
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte {} nicht speichern", file(), e);
        }
    }

    private static JsonArray toArray(Set<ResourceLocation> ids) {
        JsonArray a = new JsonArray();
        ids.forEach(id -> a.add(id.toString()));
        return a;
    }

    private static JsonObject toObject(Map<ResourceLocation, String> map) {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.addProperty(k.toString(), v));
        return o;
    }

    /** Herzstück: bei jedem Rezept-Reload anwenden. Gibt die angepasste Liste zurück. */
    public static List<RecipeHolder<?>> onRecipesLoaded(Collection<RecipeHolder<?>> loaded, HolderLookup.Provider regs) {
        // Re-reads the file on every reload, so in-memory changes that were never saved are lost
        // here.
        load();
        original = List.copyOf(loaded);
        // Must be set before build(), because both custom parsing and outputId() need it.
        registries = regs;
        List<RecipeHolder<?>> result = build();
        LOGGER.info("Velvevo: Rezepte angepasst ({} deaktiviert, {} eigene, {} gesperrt)",
                disabled.size() + disabledOutputs.size(), custom.size(),
                locked.size() + lockedOutputs.size());
        return result;
    }

    private static List<RecipeHolder<?>> build() {
        // Reihenfolge stabil halten (LinkedHashMap); eigene Rezepte gleicher ID ersetzen.
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        // For a repeated id, the later holder replaces the earlier one but keeps its first
        // position. A custom recipe with an existing id takes that slot, and new ids are appended.
        for (RecipeHolder<?> h : original) map.put(h.id(), h);

        // Without registries, custom recipes are left out entirely.
        if (registries != null) {
            // Eigene Rezepte mit Registry-Kontext parsen, damit Tags und Registry-Einträge auflösbar sind.
            RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
            custom.forEach((id, json) -> {
                try {
                    // resultOrPartial logs the error and can still yield a partial recipe.
                    // Catching Throwable keeps one broken recipe from stopping the rest.
                    Recipe.CODEC.parse(ops, json)
                            .resultOrPartial(err -> LOGGER.error("Velvevo: Eigenes Rezept {} ist ungültig: {}", id, err))
                            .ifPresent(r -> map.put(id, new RecipeHolder<>(id, r)));
                } catch (Throwable t) {
                    LOGGER.error("Velvevo: Eigenes Rezept {} ist ungültig: {}", id, t.toString());
                }
            });
        }

        // Deaktivierte Rezepte und Rezepte deaktivierter Ausgaben weglassen.
        List<RecipeHolder<?>> out = new ArrayList<>(map.size());
        // Rebuilt on every build(), so it only describes the latest list.
        disabledRecipeOutputs.clear();
        for (RecipeHolder<?> h : map.values()) {
            // Skips outputId() when no outputs are disabled. Disabling by output only works once
            // registries are set, since outputId() returns null before that.
            boolean off = disabled.contains(h.id()) || (!disabledOutputs.isEmpty() && disabledOutputs.contains(outputId(h)));
            if (off) {
                ResourceLocation outId = outputId(h);
                // A disabled recipe whose output cannot be resolved is dropped without an entry
                // here.
                if (outId != null) disabledRecipeOutputs.put(h.id(), outId);
            } else out.add(h);
        }
        return out;
    }

    /** Ausgeschaltetes Rezept → sein Ausgabe-Item, gefüllt pro {@link #build()} (wird an Clients gesendet). */
    public static final Map<ResourceLocation, ResourceLocation> disabledRecipeOutputs = new TreeMap<>();

    /** Konfiguration (abgeschaltete Ausgaben, Sperren, eigene Rezepte) an Clients senden – einem oder allen. */
    public static void syncStatus(MinecraftServer server, @Nullable ServerPlayer target) {
        // Copies, so the payload does not share the live collections.
        Payloads.RecipeStatus payload = new Payloads.RecipeStatus(new HashSet<>(disabled),
                new HashSet<>(disabledOutputs), new HashMap<>(locked), new HashMap<>(lockedOutputs),
                new HashSet<>(custom.keySet()), new HashMap<>(disabledRecipeOutputs));
        if (target != null) PacketDistributor.sendToPlayer(target, payload);
        else PacketDistributor.sendToAllPlayers(payload);
    }

    /** Sofort anwenden (ohne Reload) + an alle Clients senden. */
    public static void applyNow(MinecraftServer server) {
        // Rebuilds from the last loaded originals without reading the file, so unsaved edits take
        // effect. The vanilla recipe packet goes out first, then the status payload.
        server.getRecipeManager().replaceRecipes(build());
        server.getPlayerList().broadcastAll(
                new ClientboundUpdateRecipesPacket(
                        server.getRecipeManager().getOrderedRecipes()));
        syncStatus(server, null);
    }

    /** Original-Rezept (aus Datapacks), unabhängig vom aktuellen Overrides-Zustand. */
    public static Optional<RecipeHolder<?>> originalRecipe(ResourceLocation id) {
        // Linear scan. Empty until the first reload.
        return original.stream().filter(h -> h.id().equals(id)).findFirst();
    }

    /** Ausgabe-Item (z. B. minecraft:cobblestone) eines Rezepts, sofern über Context auflösbar. */
    @Nullable
    public static ResourceLocation outputId(RecipeHolder<?> holder) {
        // Null before the first reload, for an empty result, and whenever resolving throws.
        if (registries == null) return null;
        try {
            ItemStack result = holder.value().getResultItem(registries);
            if (result.isEmpty()) return null;
            return BuiltInRegistries.ITEM.getKey(result.getItem());
        } catch (Exception e) {
            return null;
        }
    }

    /** Wirksame Sperre für ein Rezept: direkter Override gewinnt, sonst Ausgabe-Sperre. */
    @Nullable
    public static String lockFor(RecipeHolder<?> holder) {
        String lock = locked.get(holder.id());
        if (lock == null && !lockedOutputs.isEmpty()) {
            ResourceLocation out = outputId(holder);
            if (out != null) lock = lockedOutputs.get(out);
        }
        return lock;
    }

    /**
     * Darf der Spieler dieses Rezept craften? Zuerst muss das Event-System das Craften der
     * Ausgabe erlauben, danach darf keine offene Sperre greifen. Kreativ-Spieler sind ausgenommen.
     */
    public static boolean canCraft(ServerPlayer player, RecipeHolder<?> holder) {
        // Creative players skip the event check because out stays null.
        ResourceLocation out = player.isCreative() ? null : outputId(holder);
        if (out != null && !EventEngine.craftAllowed(out)) {
            player.displayClientMessage(
                    Component.translatable("velvevo.event.craft_blocked"), true);
            return false;
        }
        String lock = lockFor(holder);
        if (lock == null || player.isCreative() || isUnlocked(player, lock)) return true;
        player.displayClientMessage(
                Component.translatable("velvevo.recipe.locked", describe(lock)), true);
        return false;
    }

    /** Ist eine Sperre erfüllt? {@code quest:<id>} = Quest abgeschlossen, sonst ein Stage-Tag. */
    public static boolean isUnlocked(ServerPlayer player, String lock) {
        PlayerProgress progress = QuestEngine.progress(player);
        // Both "quest:" and "stage:" are six characters long, so substring(6) strips either
        // prefix.
        if (lock.startsWith("quest:")) return progress.isCompleted(lock.substring(6));
        if (lock.startsWith("stage:")) return progress.stages.contains(lock.substring(6));
        return progress.stages.contains(lock); // nacktes Tag zählt als Stage
    }

    /** Sperr-Wert für Chat/Tooltip: Quest löst ihren Titel auf, Stage ihren Namen. */
    public static Component describe(String lock) {
        if (lock.startsWith("quest:")) {
            // Falls back to the bare id when no quest with that id exists.
            Quest q = QuestEngine.book().quest(lock.substring(6));
            return Component.translatable("velvevo.lock.quest",
                    q != null ? q.title() : lock.substring(6));
        }
        String stage = lock.startsWith("stage:") ? lock.substring(6) : lock;
        return Component.translatable("velvevo.lock.stage", stage);
    }

    /** Sperr-Wert aus dem UI-Feld: {@code quest:<id>} bleibt, alles andere wird Stage. */
    @Nullable
    public static String normalizeLock(String input) {
        // A blank input returns null. For example, "  mining " becomes "stage:mining"; case is
        // kept as typed.
        String s = input.trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("quest:") || s.startsWith("stage:")) return s;
        return "stage:" + s;
    }

}
