// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
