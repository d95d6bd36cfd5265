// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils.
package net.minecraft.network.chat;

public class ComponentUtils {
}
