// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

public class EditBox {
}
