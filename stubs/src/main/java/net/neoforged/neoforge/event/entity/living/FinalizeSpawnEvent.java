// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
