// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack.
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Position {
    }
}
