// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
