// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed player target (@s, @a, @p, @r, a name or a UUID) resolved against a source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    /** @param text "@s", "@a", "@p", "@r", a player name or a UUID */
    public EntitySelector(String text) {
        this.text = text;
    }

    public boolean allowsMultiple() {
        return text.equals("@a");
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        switch (text) {
            case "@s" -> {
                ServerPlayer self = source.getPlayer();
                return self == null ? List.of() : List.of(self);
            }
            case "@a" -> {
                return new ArrayList<>(online);
            }
            case "@p" -> {
                return online.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                        .map(List::of).orElse(List.of());
            }
            case "@r" -> {
                return online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            }
            default -> {
                ServerPlayer found = source.getServer().getPlayerList().getPlayerByName(text);
                if (found == null) {
                    try {
                        found = source.getServer().getPlayerList().getPlayer(UUID.fromString(text));
                    } catch (IllegalArgumentException ignored) {
                        // not a UUID
                    }
                }
                return found == null ? List.of() : List.of(found);
            }
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        return players.getFirst();
    }
}
