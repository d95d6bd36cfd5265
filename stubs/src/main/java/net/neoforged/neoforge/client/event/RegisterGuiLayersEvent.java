// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
