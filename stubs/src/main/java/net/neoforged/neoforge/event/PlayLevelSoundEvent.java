// Stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
    public static class AtEntity {
    }
}
