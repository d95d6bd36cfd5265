// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources.
package net.minecraft.server.packs;

public class PathPackResources {
    public static class PathResourcesSupplier {
    }
}
