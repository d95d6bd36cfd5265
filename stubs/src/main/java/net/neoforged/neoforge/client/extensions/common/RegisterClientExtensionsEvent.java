// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
