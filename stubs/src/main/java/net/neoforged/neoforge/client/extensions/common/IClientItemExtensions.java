// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}
