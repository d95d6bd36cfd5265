// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RecipesUpdatedEvent.
package net.neoforged.neoforge.client.event;

public class RecipesUpdatedEvent {
}
