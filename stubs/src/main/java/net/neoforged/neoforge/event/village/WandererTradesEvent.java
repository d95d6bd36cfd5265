// Stand-in for NeoForge's net.neoforged.neoforge.event.village.WandererTradesEvent.
package net.neoforged.neoforge.event.village;

public class WandererTradesEvent {
}
