package dev.velvevo;

import dev.velvevo.network.Payloads;
import dev.velvevo.territory.TerritoryConfig;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server-Einstellungen, die alle gleich halten: welches Mod-Theme die Oberfläche trägt,
 * ob der Quest-Buch-Schalter aktiv ist und die Territory-Einstellungen.
 *
 * Gespeichert in config/velvevo/settings.json; Editor-Entwürfe sehen nur Editoren, bis
 * sie gespeichert werden.
 */
public final class ServerSettings {
    private ServerSettings() {}

    /**
     * These initial values must match resetDefaults.
     */
    public static boolean questBook = true;
    public static String theme = "cosmic";
    /** Quest progress in the tab list ({@link dev.velvevo.quest.TabProgress}). */
    public static boolean tabProgress = false;
    /** One-time welcome message on join ({@link WelcomeMessage}). */
    public static boolean welcomeMessage = false;
    /** Ungespeicherte Vorgabe des Editors – null = kein Entwurf. */
    @Nullable public static String draftTheme;
    /** Server-Territory-Einstellungen. */
    public static TerritoryConfig territory = new TerritoryConfig();
    /** Ungespeicherte Territory-Einstellungen – null = Config nicht geändert. */
    @Nullable public static TerritoryConfig draftTerritory;

    /** Die achtzehn ausgelieferten Themes. */
    public static final List<String> THEMES = List.of(
            "cosmic", "steampunk", "industrial", "alien", "arcane", "ancient",
            "dark", "nature", "volcanic", "frost", "celestial", "sakura",
            "ocean", "storm", "nuclear", "scientist", "synthwave", "atoms");

    private static java.nio.file.Path file() {
        return net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("settings.json");
    }

    /** settings.json lesen. Fehlt die Datei, bleiben die aktuellen Werte, kein Anlegen. */
    public static void load() {
        try {
            var f = file();
            // A missing file changes nothing, so callers that need defaults must call
            // resetDefaults first.
            if (!java.nio.file.Files.exists(f)) return;
            var o = com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(f, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("quest_book")) questBook = o.get("quest_book").getAsBoolean();
            // An unknown theme id is ignored and the current theme stays. A value of the wrong
            // type throws, and keys read before that point stay applied.
            if (o.has("theme") && THEMES.contains(o.get("theme").getAsString()))
                theme = o.get("theme").getAsString();
            if (o.has("territory")) territory = TerritoryConfig.fromJson(o.get("territory"));
        } catch (Exception e) {
            // Read errors are only logged. Settings already parsed stay in effect.
            com.mojang.logging.LogUtils.getLogger().error("Velvevo: settings.json konnte nicht gelesen werden", e);
        }
    }

    /** Theme, Buch-Schalter und Territory in die settings.json schreiben. */
    public static void save() {
        try {
            var o = new com.google.gson.JsonObject();
            o.addProperty("quest_book", questBook);
            // Only published values are written. Drafts never reach the file.
            o.addProperty("theme", theme);
            o.add("territory", territory.toJsonTree());
            var dir = file().getParent();
            // The folder may be missing, for example after a factory reset moved it away.
            java.nio.file.Files.createDirectories(dir);
            java.nio.file.Files.writeString(file(), new com.google.gson.GsonBuilder()
                    .setPrettyPrinting().create().toJson(o),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            com.mojang.logging.LogUtils.getLogger().error("Velvevo: settings.json konnte nicht gespeichert werden", e);
        }
    }

    /** Auslieferungszustand – für den Werkseinstellungen-Reset. */
    public static void resetDefaults() {
        questBook = true;
        theme = "cosmic";
        tabProgress = false;
        welcomeMessage = false;
        draftTheme = null;
        territory = new TerritoryConfig();
        draftTerritory = null;
    }

    public static Payloads.SettingsSync packet() {
        return new Payloads.SettingsSync(questBook, theme);
    }

    /** Sicht eines Spielers: Editoren sehen ein ungespeichertes Theme-Vorhaben sofort
     * in der Oberfläche, alle anderen erst nach Veröffentlichung. */
    public static Payloads.SettingsSync packet(ServerPlayer player) {
        // Because isActive rechecks permission, a de-opped former editor sees the published theme
        // again.
        String shown = (draftTheme != null && EditModes.isActive(player)) ? draftTheme : theme;
        return new Payloads.SettingsSync(questBook, shown);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, packet(player));
    }

    /** Änderung als Entwurf vormerken (Anwenden bei Editor-"Speichern") und sie nur an
     * Editoren zeigen – das Scharfschalten kommt zentral in publishDraft. */
    public static void setDraftTheme(MinecraftServer server, String id) {
        // Choosing the published theme again clears the draft, but the dirty flag below is still
        // set.
        draftTheme = id.equals(theme) ? null : id; // zurückgestellt = kein Entwurf
        EditModes.markRecipesDirty(server); // das Speichern-Lämpchen leuchtet auch fürs Theme
        // Only editors get the preview. Everyone else keeps the published theme.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (EditModes.isActive(p)) sync(p);
    }

    /** Editor-Speichern: Theme- und Territory-Entwurf scharf schalten und an alle schicken. */
    public static void publishDraft(MinecraftServer server) {
        boolean any = false;
        if (draftTheme != null) {
            theme = draftTheme;
            draftTheme = null;
            any = true;
        }
        if (draftTerritory != null) {
            territory = draftTerritory;
            draftTerritory = null;
            // Territory is assigned before reconcile so that reconcile works with the new config.
            dev.velvevo.territory.Territory.reconcile(server);
            any = true;
        }
        // With no draft, nothing is written or sent.
        if (!any) return;
        save(); // Theme/Territory in die echte settings.json, nicht nur in den Server-Speicher
        syncAll(server);
    }

    /** Editor-Verwerfen: ungespeicherte Theme- und Territory-Entwürfe verwerfen und den
     * Stand an ALLE Spieler schicken – wer sie kurz gesehen hat, muss sie los sein. */
    public static void discardDraft(MinecraftServer server) {
        // Without a draft nobody saw a preview, so there is nothing to send.
        if (draftTheme == null && draftTerritory == null) return; // nichts zu entsenden
        draftTheme = null;
        draftTerritory = null;
        syncAll(server);
    }

    /** Territory-Einstellungen als ungespeicherten Entwurf vormerken. */
    public static void setDraftTerritory(MinecraftServer server, TerritoryConfig cfg) {
        // Compared by their JSON form, so an equal config counts as no draft. Unlike the theme
        // draft, nothing is sent to clients here.
        draftTerritory = cfg.toJson().equals(territory.toJson()) ? null : cfg; // unverändert = kein Entwurf
        EditModes.markRecipesDirty(server); // Speichern-Lämpchen leuchtet auch für Territory-Änderungen
    }

    /** Aktuelle Territory-Einstellungen für den Editor-Screen (Entwurf oder veröffentlicht). */
    public static TerritoryConfig territoryForEditor() {
        return draftTerritory != null ? draftTerritory : territory;
    }

    public static void syncAll(MinecraftServer server) {
        // Each player gets their own view, so editors keep seeing a pending theme draft.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }
}
