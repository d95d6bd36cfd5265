// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.RenderablePokemon.
package com.cobblemon.mod.common.pokemon;

public class RenderablePokemon {
}
