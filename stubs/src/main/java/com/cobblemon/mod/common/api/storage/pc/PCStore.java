// Stand-in for Cobblemon's com.cobblemon.mod.common.api.storage.pc.PCStore: a player's PC (30 boxes of 30).
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;

import java.util.UUID;

public class PCStore extends PokemonStore {
    public PCStore(UUID owner) {
        super(owner, 30 * 30);
    }
}
