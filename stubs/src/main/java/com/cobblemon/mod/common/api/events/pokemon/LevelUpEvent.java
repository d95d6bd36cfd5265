// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent: a Pokemon reached a new level.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

/**
 * No old level here, unlike Cobblemon's event.
 */
public class LevelUpEvent {
    private final Pokemon pokemon;
    private final int newLevel;

    public LevelUpEvent(Pokemon pokemon, int newLevel) {
        this.pokemon = pokemon;
        this.newLevel = newLevel;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
