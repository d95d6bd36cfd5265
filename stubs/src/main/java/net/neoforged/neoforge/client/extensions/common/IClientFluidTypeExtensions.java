// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
