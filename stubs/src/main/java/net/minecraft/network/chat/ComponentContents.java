// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of one component node.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The resolved text of this node alone (translations applied). */
    String resolve();
}
