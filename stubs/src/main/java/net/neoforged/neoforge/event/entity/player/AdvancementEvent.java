// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AdvancementEvent.
package net.neoforged.neoforge.event.entity.player;

public class AdvancementEvent {
    public static class AdvancementEarnEvent {
    }
}
