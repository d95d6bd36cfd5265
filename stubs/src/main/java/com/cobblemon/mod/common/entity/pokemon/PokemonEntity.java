// Stand-in for Cobblemon's com.cobblemon.mod.common.entity.pokemon.PokemonEntity.
package com.cobblemon.mod.common.entity.pokemon;

public class PokemonEntity {
}
