// Stand-in for NeoForge's net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent.
package net.neoforged.neoforge.event.enchanting;

public class GetEnchantmentLevelEvent {
}
