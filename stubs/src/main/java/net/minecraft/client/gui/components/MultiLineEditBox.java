// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox.
package net.minecraft.client.gui.components;

public class MultiLineEditBox {
}
