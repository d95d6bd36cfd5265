// Stand-in for NeoForge's net.neoforged.neoforge.event.AnvilUpdateEvent.
package net.neoforged.neoforge.event;

public class AnvilUpdateEvent {
}
