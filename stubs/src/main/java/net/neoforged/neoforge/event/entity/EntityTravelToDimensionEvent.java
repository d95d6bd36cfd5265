// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}
