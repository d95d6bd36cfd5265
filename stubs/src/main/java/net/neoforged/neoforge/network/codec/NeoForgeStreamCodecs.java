// Stand-in for NeoForge's net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs.
package net.neoforged.neoforge.network.codec;

public class NeoForgeStreamCodecs {
}
