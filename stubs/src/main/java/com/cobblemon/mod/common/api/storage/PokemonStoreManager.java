// Stand-in for Cobblemon's com.cobblemon.mod.common.api.storage.PokemonStoreManager: party and PC per player (kept in memory).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new HashMap<>();
    private final Map<UUID, PCStore> pcs = new HashMap<>();

    /**
     * Here a store starts empty on first request and stays in memory only, whereas Cobblemon loads
     * and saves stores.
     */
    public PlayerPartyStore getParty(ServerPlayer player) {
        return parties.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }

    public PCStore getPC(ServerPlayer player) {
        return pcs.computeIfAbsent(player.getUUID(), PCStore::new);
    }
}
