// Stand-in for Cobblemon's com.cobblemon.mod.common.api.storage.party.PlayerPartyStore: a player's team of up to six.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;

import java.util.UUID;

public class PlayerPartyStore extends PokemonStore {
    public PlayerPartyStore(UUID owner) {
        super(owner, 6);
    }
}
