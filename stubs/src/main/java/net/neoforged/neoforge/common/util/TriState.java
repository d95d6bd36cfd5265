// Stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState.
package net.neoforged.neoforge.common.util;

public class TriState {
}
