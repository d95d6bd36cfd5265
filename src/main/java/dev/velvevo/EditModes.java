package dev.velvevo;

import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.recipe.BlockRules;
import dev.velvevo.recipe.DimensionRules;
import dev.velvevo.recipe.LootRules;
import dev.velvevo.recipe.RecipeOverrides;
import dev.velvevo.recipe.VillagerTrades;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wer ist gerade im Bearbeitungsmodus?
 *
 * Änderungen bleiben Entwürfe bis "Speichern". "Verwerfen" lädt die Regeldateien frisch
 * von Platte.
 */
public final class EditModes {
    /**
     * Holds editor UUIDs. Membership alone grants nothing, because isActive also rechecks
     * permission level 2.
     */
    private EditModes() {}

    private static final Set<UUID> active = new HashSet<>();
    /** Keine Einzelmarkierung pro Regelwerk – jede Änderung zählt für den Schalter. */
    private static boolean recipesDirty;

    public static boolean isActive(ServerPlayer player) {
        // A player who loses OP stops counting as an editor at once, even if the UUID is still in
        // the set.
        return player.hasPermissions(2) && active.contains(player.getUUID());
    }

    /** Schaltet den Modus; die OP-Berechtigung wird serverseitig geprüft. */
    public static void set(ServerPlayer player, boolean on) {
        // A refused request behaves like switching off. The UUID is removed and the client is told
        // false.
        boolean allowed = on && player.hasPermissions(2);
        if (allowed) active.add(player.getUUID()); else active.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new Payloads.EditModeSync(allowed));
        // Registry lists and the dirty state go only to players who were actually admitted.
        if (allowed) sendRegistryLists(player);
        // Quest-Buch immer mitschicken
        QuestEngine.sendBookTo(player);
        ServerSettings.sync(player);
        if (allowed) PacketDistributor.sendToPlayer(player,
                new Payloads.EditorState(QuestEngine.isDraftDirty(), recipesDirty));
        // Ohne Editor-Rechte keine offene Editor-Maske mehr
        if (!allowed && player.containerMenu instanceof dev.velvevo.menu.RecipeEditorMenu)
            player.closeContainer();
        // The hint appears only when editing was asked for and refused, not on a normal
        // switch-off.
        if (on && !allowed)
            player.displayClientMessage(Component.translatable("velvevo.no_permission"), true);
    }

    /** Struktur-IDs, Struktur-Tags und Loot-Tabellen beim Aktivieren an den Client schicken.
     * Alphabetisch sortiert, damit die Picker-Liste stabil bleibt. */
    private static void sendRegistryLists(ServerPlayer player) {
        var structures = player.server.registryAccess().registryOrThrow(Registries.STRUCTURE);
        var ids = structures.keySet().stream().sorted().toList();
        var tags = structures.getTagNames().map(TagKey::location).sorted().toList();
        var loot = player.server.reloadableRegistries().getKeys(Registries.LOOT_TABLE)
                .stream().sorted().toList();
        PacketDistributor.sendToPlayer(player, new Payloads.RegistryLists(ids, tags, loot));
    }

    /** Markiert die Regelwerke als ungespeichert und schickt allen Editoren den neuen Zustand. */
    public static void markRecipesDirty(MinecraftServer server) {
        // One flag covers recipes, rule files, theme and territory drafts, since ServerSettings
        // also calls this.
        recipesDirty = true;
        broadcastState(server);
    }

    /** Schickt den aktuellen Dirty-Zustand an alle Editoren. */
    public static void broadcastState(MinecraftServer server) {
        var payload = new Payloads.EditorState(QuestEngine.isDraftDirty(), recipesDirty);
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (isActive(p)) PacketDistributor.sendToPlayer(p, payload);
    }

    /** Speichert alles, was der Editor anfasst – Quest-Entwurf, Rezepte, Regeldateien – in
     * einem Rutsch. */
    public static void saveAll(net.minecraft.server.MinecraftServer server) {
        QuestEngine.saveDraft();
        RecipeOverrides.save();
        BlockRules.save();
        DimensionRules.save();
        // Files are written before the flag is cleared, so editors see a clean state only after
        // everything is on disk.
        dev.velvevo.recipe.IdRuleSet.ALL.forEach(dev.velvevo.recipe.IdRuleSet::save);
        boolean tradesChanged = VillagerTrades.save();
        // Geänderte Beute oder Tauschgeschäfte erfordern ein Neuladen der Loot-Regeln
        if (LootRules.save() || tradesChanged) LootRules.reload(server);
        ServerSettings.publishDraft(server);
        // Cleared before broadcasting, so the broadcast carries the clean state.
        recipesDirty = false;
        broadcastState(server);
    }

    /** Verwirft alle ungespeicherten Änderungen – der Server-Zustand wird frisch von Platte
     * geladen (oder gar nicht, bei bloßen Quest-Änderungen). */
    public static void discardAll(net.minecraft.server.MinecraftServer server) {
        QuestEngine.discardDraft();
        ServerSettings.discardDraft(server); // Theme- und Territory-Entwurf
        // Rule files are reread from disk only when something was marked dirty. Quest and settings
        // drafts are dropped either way.
        if (recipesDirty) {
            RecipeOverrides.load(); // Regelwerke frisch von Platte, Entwurf verworfen
            RecipeOverrides.applyNow(server);
            BlockRules.load(); BlockRules.sync(null);
            DimensionRules.load(); DimensionRules.sync(null);
            dev.velvevo.recipe.LootRules.load(); dev.velvevo.recipe.LootRules.sync(null);
            dev.velvevo.recipe.IdRuleSet.ALL.forEach(r -> { r.load(); r.sync(null); });
            dev.velvevo.recipe.VillagerTrades.load(); dev.velvevo.recipe.VillagerTrades.sync(null);
        }
        recipesDirty = false;
        broadcastState(server);
    }

    /** Gibt es irgendetwas, das verworfen werden könnte? */
    public static boolean hasUnsaved() {
        return recipesDirty || QuestEngine.isDraftDirty();
    }

    public static void remove(UUID player) { active.remove(player); }

    public static void clear() { active.clear(); }
}
