// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

public class I18n {
}
