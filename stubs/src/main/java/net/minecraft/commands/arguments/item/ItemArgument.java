// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemArgument: an item id argument checked against the item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ItemArgument implements ArgumentType<ItemInput> {
    /**
     * The context is ignored; Minecraft resolves items through its item lookup.
     */
    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument();
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    /**
     * Reads only the id; Minecraft also parses item data after it.
     */
    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unknown item '" + id + "'");
        }
        return new ItemInput(BuiltInRegistries.ITEM.get(id));
    }
}
