// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
