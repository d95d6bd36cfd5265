// Stand-in for Minecraft's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

public class Style {
}
