// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
