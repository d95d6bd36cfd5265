// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
    }
    public static class FluidHandler {
    }
    public static class ItemHandler {
    }
}
