// Stand-in for Minecraft's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}
