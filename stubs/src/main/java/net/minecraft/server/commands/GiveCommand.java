// Stand-in for Minecraft's net.minecraft.server.commands.GiveCommand: "give <targets> <item> [count]" puts the items into each target's inventory.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    /** A count may be at most this many full stacks of the item. */
    private static final int MAX_STACKS = 100;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(new CommandBuildContext()))
                                .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"),
                                        EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    /** Gives {@code count} items to every target in stacks of the item's max size; what doesn't fit is dropped at the player. */
    private static int give(CommandSourceStack source, ItemInput input, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ItemStack proto = new ItemStack(input.getItem());
        int max = proto.getMaxStackSize();
        if (count > max * MAX_STACKS) {
            throw new CommandSyntaxException(Component.literal("Can't give more than " + max * MAX_STACKS + " of ")
                    .append(proto.getDisplayName()));
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int n = Math.min(max, left);
                left -= n;
                ItemStack stack = proto.copyWithCount(n);
                player.getInventory().add(stack);
                // This stub just drops whatever did not fit; Minecraft also plays the pickup
                // sound, and it lets the player pick up the dropped remainder at once.
                if (!stack.isEmpty()) player.drop(stack, false);
            }
        }
        Component item = proto.copyWithCount(count).getDisplayName();
        String who = targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
        source.sendSuccess(() -> Component.literal("Gave " + count + " ").append(item).append(" to " + who), true);
        return targets.size();
    }
}
