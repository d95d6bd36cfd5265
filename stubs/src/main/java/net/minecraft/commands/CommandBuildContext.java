// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: context handed to argument types while commands are built (the item argument looks items up in BuiltInRegistries, so it carries nothing).
package net.minecraft.commands;

public class CommandBuildContext {
}
