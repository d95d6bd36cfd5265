// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
    }
}
