// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder.
package net.neoforged.neoforge.gametest;

public @interface GameTestHolder {
}
