// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
