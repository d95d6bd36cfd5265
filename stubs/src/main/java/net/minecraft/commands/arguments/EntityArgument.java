// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
