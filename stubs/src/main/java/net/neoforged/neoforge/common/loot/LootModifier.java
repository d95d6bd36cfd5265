// Stand-in for NeoForge's net.neoforged.neoforge.common.loot.LootModifier.
package net.neoforged.neoforge.common.loot;

public class LootModifier {
}
