// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
