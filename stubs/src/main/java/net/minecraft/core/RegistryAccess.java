// Stand-in for Minecraft's net.minecraft.core.RegistryAccess.
package net.minecraft.core;

public class RegistryAccess {
    public static class Frozen {
    }
}
