// Stand-in for Minecraft's net.minecraft.commands.arguments.ResourceLocationArgument.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
