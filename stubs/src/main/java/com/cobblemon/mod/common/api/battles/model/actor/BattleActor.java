// Stand-in for Cobblemon's com.cobblemon.mod.common.api.battles.model.actor.BattleActor: one battle side (type, its players, its Pokemon).
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/**
 * Concrete here, unlike Cobblemon's abstract class; type and players are just the constructor's
 * values.
 */
public class BattleActor {
    private final ActorType type;
    private final List<UUID> playerUUIDs;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(ActorType type, List<UUID> playerUUIDs, List<BattlePokemon> pokemonList) {
        this.type = type;
        this.playerUUIDs = playerUUIDs;
        this.pokemonList = pokemonList;
    }

    public ActorType getType() {
        return type;
    }

    public Iterable<UUID> getPlayerUUIDs() {
        return playerUUIDs;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }
}
