// Stand-in for Minecraft's net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

public class TextColor {
}
