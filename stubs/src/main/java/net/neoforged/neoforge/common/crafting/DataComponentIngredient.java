// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.DataComponentIngredient.
package net.neoforged.neoforge.common.crafting;

public class DataComponentIngredient {
}
