// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: player target argument (@s, @a, @p, @r, name or UUID).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    /** The matching online players; throws when none match. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.canRead() ? String.valueOf(reader.read()) : "";
            // Only these four kinds are known, and any bracketed selector options are left unread,
            // whereas Minecraft's parser reads them.
            if (!List.of("s", "a", "p", "r").contains(kind)) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
            }
            text = "@" + kind;
        } else {
            text = reader.readUnquotedString();
            // Any unquoted text up to 36 characters passes, whereas Minecraft caps names at 16
            // characters unless the text parses as a UUID.
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
        }
        EntitySelector selector = new EntitySelector(text);
        if (single && selector.allowsMultiple()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader,
                    "Only one player is allowed, but the provided selector allows more than one");
        }
        return selector;
    }
}
