// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {
    }
}
