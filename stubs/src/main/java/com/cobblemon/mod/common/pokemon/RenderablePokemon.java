// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.RenderablePokemon: what a model widget draws (species, aspects, held item).
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

public record RenderablePokemon(Species species, Set<String> aspects, ItemStack heldItem) {
}
