// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier.
package net.neoforged.neoforge.client.settings;

public class KeyModifier {
}
