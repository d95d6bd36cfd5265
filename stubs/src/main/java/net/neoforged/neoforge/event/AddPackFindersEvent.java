// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}
