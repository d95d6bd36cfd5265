// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate.
package net.neoforged.neoforge.gametest;

public @interface PrefixGameTestTemplate {
}
