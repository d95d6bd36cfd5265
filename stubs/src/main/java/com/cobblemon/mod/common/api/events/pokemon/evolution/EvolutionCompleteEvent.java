// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent: a Pokemon finished evolving.
package com.cobblemon.mod.common.api.events.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.Pokemon;

/**
 * No evolution field, unlike Cobblemon's event.
 */
public class EvolutionCompleteEvent {
    private final Pokemon pokemon;

    public EvolutionCompleteEvent(Pokemon pokemon) {
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
