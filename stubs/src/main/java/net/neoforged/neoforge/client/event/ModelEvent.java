// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class RegisterAdditional {
    }
}
