// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be turned into a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
