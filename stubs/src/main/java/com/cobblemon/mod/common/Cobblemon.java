// Stand-in for Cobblemon's com.cobblemon.mod.common.Cobblemon: the mod singleton, giving access to Pokemon storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();

    public PokemonStoreManager getStorage() {
        return storage;
    }
}
