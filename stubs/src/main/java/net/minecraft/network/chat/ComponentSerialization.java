// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
