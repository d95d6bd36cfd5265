// Stand-in for NeoForge's net.neoforged.neoforge.event.village.VillagerTradesEvent.
package net.neoforged.neoforge.event.village;

public class VillagerTradesEvent {
}
