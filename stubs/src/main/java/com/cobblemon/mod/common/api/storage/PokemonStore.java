// Stand-in for Cobblemon's com.cobblemon.mod.common.api.storage.PokemonStore: a bounded list of Pokemon that belong to one player.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PokemonStore {
    private final UUID owner;
    private final int capacity;
    private final List<Pokemon> pokemon = new ArrayList<>();

    public PokemonStore(UUID owner, int capacity) {
        this.owner = owner;
        this.capacity = capacity;
    }

    /** Adds the Pokemon and makes the store's player its owner; false when the store is full. */
    public boolean add(Pokemon p) {
        if (pokemon.size() >= capacity) return false;
        pokemon.add(p);
        p.setOwnerUUID(owner);
        return true;
    }
}
