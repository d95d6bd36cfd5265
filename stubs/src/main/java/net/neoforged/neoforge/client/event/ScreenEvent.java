// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Pre {
        }
    }
}
