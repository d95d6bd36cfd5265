// Stand-in for NeoForge's net.neoforged.neoforge.common.loot.IGlobalLootModifier.
package net.neoforged.neoforge.common.loot;

public class IGlobalLootModifier {
}
