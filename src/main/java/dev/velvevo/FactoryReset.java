package dev.velvevo;

import com.mojang.logging.LogUtils;

import dev.velvevo.event.EventData;
import dev.velvevo.event.EventEngine;
import dev.velvevo.progress.ProgressData;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.recipe.BlockRules;
import dev.velvevo.recipe.DimensionRules;
import dev.velvevo.recipe.RecipeOverrides;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Setzt Velvevo auf den Auslieferungszustand zurück: verschiebt den kompletten
 * config/velvevo-Ordner in einen Backup-Ordner mit Zeitstempel und lädt die Defaults neu.
 *
 * Mit everything=true zusätzlich Quest- und Territory-Daten aller bekannten Spieler
 * sowie der Event-Zustand.
 */
public final class FactoryReset {
    private FactoryReset() {}

    /** @return den Pfad des Backup-Ordners, oder null, wenn keine Konfiguration existierte */
    public static Path run(MinecraftServer server, boolean everything) throws Exception {
        // Ungespeicherte Entwürfe zuerst verwerfen
        EditModes.discardAll(server);
        Path config = FMLPaths.CONFIGDIR.get().resolve("velvevo");
        Path backup = null;
        // Without a config folder, backup stays null. It is then returned and logged as null.
        if (Files.exists(config)) {
            // The stamp has one-second resolution. A second reset within the same second targets
            // an existing folder, and Files.move then throws.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            backup = FMLPaths.CONFIGDIR.get().resolve("velvevo_backup_" + stamp);
            Files.move(config, backup);
        }

        // Server-Einstellungen, alle Regeldateien und die Quests: Defaults laden und
        // ans Spiel schicken.
        ServerSettings.resetDefaults();
        QuestEngine.reload();
        RecipeOverrides.load(); RecipeOverrides.applyNow(server);
        BlockRules.load(); BlockRules.sync(null);
        DimensionRules.load(); DimensionRules.sync(null);
        dev.velvevo.recipe.IdRuleSet.ALL.forEach(r -> { r.load(); r.sync(null); });
        dev.velvevo.recipe.VillagerTrades.load(); dev.velvevo.recipe.VillagerTrades.sync(null);
        // Loot rules reload after the trades are loaded, just as saveAll reloads them when trades
        // change.
        dev.velvevo.recipe.LootRules.load(); dev.velvevo.recipe.LootRules.reload(server);

        // Theme und Buch-Schalter an alle Spieler schicken
        ServerSettings.syncAll(server);

        if (everything) {
            // Alle UUIDs sammeln, von denen Daten existieren (auch Offline-Spieler)
            Claims claims = Claims.get(server);
            // Collected from progress data, claim profiles, claim owners and online players. The
            // set removes duplicates.
            Set<UUID> ids = new HashSet<>(ProgressData.get(server).knownPlayers());
            ids.addAll(claims.profiles().keySet());
            claims.all().values().forEach(m -> m.values().forEach(c -> ids.add(c.owner)));
            server.getPlayerList().getPlayers().forEach(p -> ids.add(p.getUUID()));

            for (UUID id : ids) {
                QuestEngine.resetEverything(server, id);
                Territory.resetPlayer(server, id);
            }

            // Event-Zustand zurücksetzen: erzwungene, unterdrückte und laufende Events leeren
            EventData eventData = EventData.get(server);
            eventData.forcedUntil.clear(); eventData.suppressedUntil.clear();
            eventData.running.clear(); eventData.lastRollDay = -1L;
            // Marks the saved data as changed so the cleared event state gets written.
            eventData.setDirty();
        }

        // Territorium und Events neu abgleichen
        Territory.reconcile(server);
        EventEngine.update(server);
        EditModes.broadcastState(server); // Editoren den bereinigten Zustand schicken
        LogUtils.getLogger().warn("Velvevo: Werkseinstellungen wiederhergestellt{} – Sicherung: {}",
                everything ? " (inkl. Spielerdaten)" : "", backup);
        return backup;
    }
}
