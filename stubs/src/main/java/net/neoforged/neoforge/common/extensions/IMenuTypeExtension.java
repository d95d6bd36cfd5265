// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
