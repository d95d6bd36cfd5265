/*
 * Holds one independent rule table per kind of id, with three fixed instances for mobs,
 * enchantments and items, each keeping a set of switched-off ids and a map from id to lock group
 * in config/velvevo/<kind>.json. loadAll reads every table; allowed answers whether a player may
 * use an id, while isRestricted only asks whether any rule covers it. sync sends copies to clients
 * tagged with the kind so the tables can be told apart.
 */
package dev.velvevo.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velvevo.network.Payloads;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Abschalten/Sperren für Ressourcen-IDs außerhalb von Crafting-Rezepten —
 * Mobs, Verzauberungen, Items.
 *
 * Creative ausgenommen. Gespeichert je Regelwerk eine Datei;
 * Regelwerke unabhängig voneinander.
 */
public final class IdRuleSet {

    public static final IdRuleSet MOBS = new IdRuleSet("mobs");
    public static final IdRuleSet ENCHANTMENTS = new IdRuleSet("enchantments");
    public static final IdRuleSet ITEMS = new IdRuleSet("items");
    /**
     * Fixed order used by byKind and loadAll.
     */
    public static final List<IdRuleSet> ALL = List.of(MOBS, ENCHANTMENTS, ITEMS);

    /**
     * Used as the file name stem and as the tag in the sync payload.
     */
    public final String kind;
    public final Set<ResourceLocation> disabled = new LinkedHashSet<>();
    public final Map<ResourceLocation, String> locked = new TreeMap<>();

    private IdRuleSet(String kind) {
        this.kind = kind;
    }

    @Nullable
    public static IdRuleSet byKind(String kind) {
        // Linear search over the three instances using exact, case-sensitive equals; an unknown
        // kind gives null.
        for (IdRuleSet r : ALL) if (r.kind.equals(kind)) return r;
        return null;
    }

    private Path file() {
        // The kind "mobs" gives config/velvevo/mobs.json.
        return net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve(kind + ".json");
    }

    /**
     * Clears first, skips invalid ids, and on a parse error keeps the entries read so far and only
     * logs the error.
     */
    public void load() {
        disabled.clear();
        locked.clear();
        if (!java.nio.file.Files.exists(file())) return;
        try {
            JsonObject root = com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(file())).getAsJsonObject();
            if (root.has("disabled")) {
                for (JsonElement e : root.getAsJsonArray("disabled")) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                    if (id != null) disabled.add(id);
                }
            }
            if (root.has("locked")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("locked").entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    if (id != null) locked.put(id, e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            com.mojang.logging.LogUtils.getLogger().error("Velvevo: Konnte {} nicht lesen", file(), e);
        }
    }

    /**
     * Writes the same shape load reads, with a pretty-printing Gson built on each call; failures
     * are logged, not thrown.
     */
    public void save() {
        JsonObject root = new JsonObject();
        JsonArray d = new JsonArray();
        disabled.forEach(id -> d.add(id.toString()));
        root.add("disabled", d);
        JsonObject l = new JsonObject();
        locked.forEach((k, v) -> l.addProperty(k.toString(), v));
        root.add("locked", l);
        try {
            java.nio.file.Files.createDirectories(file().getParent());
            java.nio.file.Files.writeString(file(),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (Exception e) {
            com.mojang.logging.LogUtils.getLogger().error("Velvevo: Konnte {} nicht speichern", file(), e);
        }
    }

    public void sync(@Nullable ServerPlayer target) {
        // The kind travels with the copies so a client can tell which table is being updated.
        Payloads.RuleStatus payload = new Payloads.RuleStatus(kind, new HashSet<>(disabled), new HashMap<>(locked));
        if (target != null) PacketDistributor.sendToPlayer(target, payload);
        else PacketDistributor.sendToAllPlayers(payload);
    }

    /** Erreichbar? Creative immer; gesperrte IDs ohne Spieler nie. */
    public boolean allowed(@Nullable ServerPlayer player, ResourceLocation id) {
        // With a null player the creative exemption cannot apply.
        if (player != null && player.isCreative()) return true;
        if (disabled.contains(id)) return false;
        String lock = locked.get(id);
        // A locked id needs a player who has the group unlocked; for example, an id locked under
        // any group with a null player gives false, while an id in neither table gives true.
        return lock == null || (player != null && RecipeOverrides.isUnlocked(player, lock));
    }

    /** Gesperrt oder abgeschaltet. */
    public boolean isRestricted(ResourceLocation id) {
        // Ignores players and creative mode; true if the id is in either table.
        return disabled.contains(id) || locked.containsKey(id);
    }

    /** Alle Regelwerke einlesen. */
    public static void loadAll() {
        // Loads in the order of ALL; each load catches its own errors, so one broken file does not
        // stop the others from loading.
        ALL.forEach(IdRuleSet::load);
    }
}
