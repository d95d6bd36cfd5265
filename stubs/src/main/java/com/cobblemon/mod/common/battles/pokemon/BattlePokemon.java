// Stand-in for Cobblemon's com.cobblemon.mod.common.battles.pokemon.BattlePokemon.
package com.cobblemon.mod.common.battles.pokemon;

public class BattlePokemon {
}
