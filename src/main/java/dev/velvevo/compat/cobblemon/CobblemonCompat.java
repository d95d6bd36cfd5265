/*
 * Subscribes to Cobblemon events and turns captures, evolutions, level-ups, sightings and wild
 * defeats into QuestEngine.onPokemon calls, each carrying the species ID, type names, shiny flag
 * and level. It also cancels Pokemon spawns that WorldRules forbids. The hooks exist only after
 * init has run, and every call to init subscribes them again. Besides the hooks, the class creates
 * bare Pokemon entities and gives Pokemon to players. The species and types helpers are
 * package-visible so other classes in the package can use them.
 */
package dev.velvevo.compat.cobblemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.reactive.Observable;
import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.logging.LogUtils;

import dev.velvevo.quest.QuestEngine;
import dev.velvevo.recipe.WorldRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Event-Hooks und Aktionen gegen Cobblemon.
 */
public final class CobblemonCompat {
    private CobblemonCompat() {}

    public static void init() {
        on(CobblemonEvents.POKEMON_CAPTURED, e -> fire(e.getPlayer(), "catch", e.getPokemon()));
        // getOwnerPlayer can be null, for example for an unowned Pokemon, and fire then drops the
        // event.
        on(CobblemonEvents.EVOLUTION_COMPLETE, e -> fire(e.getPokemon().getOwnerPlayer(), "evolve", e.getPokemon()));
        on(CobblemonEvents.LEVEL_UP_EVENT, e -> {
            Pokemon p = e.getPokemon();
            ServerPlayer owner = p.getOwnerPlayer();
            // The reported level comes from e.getNewLevel() rather than from p.getLevel().
            if (owner != null) QuestEngine.onPokemon(owner, "level", species(p), types(p),
                    p.getShiny(), e.getNewLevel());
        });
        // The event only carries a UUID, which is resolved through the running server, so a
        // sighting by a player who is not online is ignored.
        on(CobblemonEvents.POKEMON_SEEN, e -> fire(player(e.getPlayerId()), "see", e.getPokemon()));
        on(CobblemonEvents.BATTLE_VICTORY, e -> {
            // A battle that ended in a wild capture is skipped here, so the capture is reported
            // only through POKEMON_CAPTURED and not also as a defeat.
            if (e.getWasWildCapture()) return;
            List<ServerPlayer> winners = new ArrayList<>();
            // Collects the online players from all player actors. NPC and wild winners are left
            // out.
            for (BattleActor actor : e.getWinners()) {
                if (actor.getType() != ActorType.PLAYER) continue;
                for (UUID uuid : actor.getPlayerUUIDs()) {
                    ServerPlayer p = player(uuid);
                    if (p != null) winners.add(p);
                }
            }
            for (BattleActor loser : e.getLosers()) {
                if (loser.getType() != ActorType.WILD) continue;
                for (BattlePokemon bp : loser.getPokemonList()) {
                    // Every collected winner gets one defeat per Pokemon of every wild loser. For
                    // example, two winners against one wild actor with one Pokemon produce two
                    // calls. The original Pokemon is passed rather than the battle copy.
                    for (ServerPlayer p : winners) fire(p, "defeat", bp.getOriginalPokemon());
                }
            }
        });
        // Spawns müssen sowohl die Regel des Entity-Typs als auch die der Spezies bestehen
        on(CobblemonEvents.ENTITY_SPAWN, e -> {
            // Only Pokemon entities in a server level are checked. Other entities and client
            // levels pass through untouched.
            if (e.getEntity() instanceof PokemonEntity pe
                    && pe.level() instanceof ServerLevel level) {
                ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(pe.getType());
                ResourceLocation rule = CobblemonData.ruleId(species(pe.getPokemon()));
                // The entity type key, e.g. cobblemon:pokemon, and the species rule, e.g.
                // cobblemon:pokemon/pikachu, are checked at the same position. The spawn is
                // cancelled if either check refuses it.
                if (!WorldRules.spawnAllowed(level, pe.getX(), pe.getY(), pe.getZ(), type)
                        || !WorldRules.spawnAllowed(level, pe.getX(), pe.getY(), pe.getZ(), rule)) {
                    e.cancel();
                }
            }
        });
        LogUtils.getLogger().info("Velvevo: Cobblemon-Kompatibilität aktiv");
    }

    /** Abonniert ein Cobblemon-Ereignis mit normaler Priorität. */
    private static <T> void on(Observable<T> observable, Consumer<T> handler) {
        observable.subscribe(Priority.NORMAL, handler);
    }

    private static void fire(@Nullable ServerPlayer player, String action, Pokemon pokemon) {
        // Covers a null owner from evolutions and sightings as well as a missing Pokemon.
        if (player == null || pokemon == null) return;
        QuestEngine.onPokemon(player, action, species(pokemon), types(pokemon),
                pokemon.getShiny(), pokemon.getLevel());
    }

    // ===== Welt-Hooks =====

    /** Velvevo-Regel-Bezeichner einer PokemonEntity; null für fremde Entities. */
    public static @Nullable ResourceLocation ruleIdOf(Entity entity) {
        return entity instanceof PokemonEntity pe
                ? CobblemonData.ruleId(species(pe.getPokemon())) : null;
    }

    /** Erzeugt eine freie PokemonEntity; null bei unbekannter Spezies. */
    public static @Nullable Entity create(Level level, String species) {
        // ResourceLocation.parse throws on malformed text, so only a well-formed but unknown
        // species reaches the null return.
        Species s = PokemonSpecies.getByIdentifier(ResourceLocation.parse(species));
        if (s == null) return null;
        Pokemon p = new Pokemon();
        p.setSpecies(s);
        // The entity is only constructed here. Adding it to the level is left to the caller.
        return new PokemonEntity(level, p, CobblemonEntities.POKEMON);
    }

    // ===== Aktionen =====

    /**
     * Schenkt einem Spieler ein Pokemon; passt es nicht ins Team, landet es im PC.
     * Leere Art → zufällige Spezies.
     */
    public static @Nullable Object give(ServerPlayer player, String species, int level, boolean shiny) {
        Species s;
        // A blank species picks a species uniformly at random from all implemented ones, using the
        // player's random source. If none are implemented, the result is null.
        if (species.isBlank()) {
            List<Species> all = PokemonSpecies.getImplemented();
            if (all.isEmpty()) return null;
            s = all.get(player.getRandom().nextInt(all.size()));
        } else {
            s = PokemonSpecies.getByIdentifier(ResourceLocation.parse(species));
        }
        if (s == null) return null;
        Pokemon p = new Pokemon();
        p.setSpecies(s);
        // The level is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
        p.setLevel(Math.max(1, Math.min(100, level)));
        p.initialize();
        // Shiny is set after initialize, so a true flag always overrides whatever initialize
        // produced, while false leaves it as it was.
        if (shiny) p.setShiny(true);
        PokemonStoreManager storage = Cobblemon.INSTANCE.getStorage();
        // add returns false when the party cannot take the Pokemon, for example when it is full,
        // and the Pokemon then goes to the PC instead.
        boolean toParty = storage.getParty(player).add(p);
        if (!toParty) storage.getPC(player).add(p);
        // The message key tells the player whether the Pokemon landed in the party or in the PC.
        player.displayClientMessage(Component.translatable(
                toParty ? "velvevo.cobblemon.received" : "velvevo.cobblemon.received_pc",
                s.getTranslatedName()).withStyle(ChatFormatting.GOLD), false);
        return p;
    }

    // ===== Helfer =====

    static String species(Pokemon p) {
        return p.getSpecies().getResourceIdentifier().toString();
    }

    static List<String> types(Pokemon p) {
        List<String> out = new ArrayList<>();
        // Type names in the Pokemon's own type order, for example primary type first.
        for (ElementalType t : p.getTypes()) out.add(t.getName());
        return out;
    }

    private static @Nullable ServerPlayer player(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns null when no server is running or the player is offline.
        return server == null ? null : server.getPlayerList().getPlayer(uuid);
    }
}
