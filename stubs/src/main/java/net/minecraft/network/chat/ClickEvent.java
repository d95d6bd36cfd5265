// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {
    }
}
