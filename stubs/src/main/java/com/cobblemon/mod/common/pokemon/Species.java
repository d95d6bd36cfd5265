// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.Species.
package com.cobblemon.mod.common.pokemon;

public class Species {
}
