// Stand-in for Cobblemon's com.cobblemon.mod.common.api.storage.PokemonStoreManager.
package com.cobblemon.mod.common.api.storage;

public class PokemonStoreManager {
}
