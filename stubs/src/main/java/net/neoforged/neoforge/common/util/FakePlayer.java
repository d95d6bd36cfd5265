// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
