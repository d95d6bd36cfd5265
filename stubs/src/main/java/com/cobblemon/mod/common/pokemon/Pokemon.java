// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.Pokemon.
package com.cobblemon.mod.common.pokemon;

public class Pokemon {
}
