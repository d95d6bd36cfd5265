// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin.
package net.minecraft.client.resources;

public class PlayerSkin {
    public static class Model {
    }
}
