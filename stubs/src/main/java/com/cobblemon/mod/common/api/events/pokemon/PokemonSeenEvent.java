// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent: a player saw a Pokemon (by player UUID).
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

public class PokemonSeenEvent {
    private final UUID playerId;
    private final Pokemon pokemon;

    public PokemonSeenEvent(UUID playerId, Pokemon pokemon) {
        this.playerId = playerId;
        this.pokemon = pokemon;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
