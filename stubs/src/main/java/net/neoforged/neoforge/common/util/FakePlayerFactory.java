// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
