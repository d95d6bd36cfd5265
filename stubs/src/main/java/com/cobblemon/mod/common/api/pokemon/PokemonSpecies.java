// Stand-in for Cobblemon's com.cobblemon.mod.common.api.pokemon.PokemonSpecies.
package com.cobblemon.mod.common.api.pokemon;

public class PokemonSpecies {
}
