// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent.
package net.neoforged.neoforge.client.event;

public class RegisterItemDecorationsEvent {
}
