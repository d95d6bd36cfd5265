// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
