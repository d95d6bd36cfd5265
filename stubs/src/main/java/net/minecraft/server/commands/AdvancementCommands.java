// Stand-in for Minecraft's net.minecraft.server.commands.AdvancementCommands: "advancement (grant|revoke) <targets> only <advancement>".
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("advancement").requires(s -> s.hasPermission(2))
                .then(action("grant", true))
                .then(action("revoke", false)));
    }

    /**
     * This stub builds only the "only <advancement>" form; Minecraft also has everything, from,
     * through and until, plus a form that names a single criterion, and those inputs do not parse
     * here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean grant) {
        return Commands.literal(name).then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.literal("only").then(Commands.argument("advancement", ResourceLocationArgument.id())
                        .executes(c -> perform(c, grant)))));
    }

    /** Awards (or revokes) every criterion of the advancement for each target; fails if nothing changed. */
    private static int perform(CommandContext<CommandSourceStack> c, boolean grant) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "advancement");
        AdvancementHolder holder = c.getSource().getServer().getAdvancements().get(id);
        if (holder == null) throw new CommandSyntaxException(Component.literal("Unknown advancement: " + id));
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        int changed = 0;
        for (ServerPlayer player : targets) {
            PlayerAdvancements advancements = player.getAdvancements();
            AdvancementProgress progress = advancements.getOrStartProgress(holder);
            List<String> criteria = new ArrayList<>();
            (grant ? progress.getRemainingCriteria() : progress.getCompletedCriteria()).forEach(criteria::add);
            boolean any = false;
            for (String criterion : criteria) {
                any |= grant ? advancements.award(holder, criterion) : advancements.revoke(holder, criterion);
            }
            if (any) changed++;
        }
        String title = holder.value().display().map(DisplayInfo::getTitle).map(Component::getString).orElse(id.toString());
        String who = targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
        if (changed == 0) {
            throw new CommandSyntaxException(Component.literal(grant
                    ? "Couldn't grant advancement [" + title + "] to " + who + " as they already have it"
                    : "Couldn't revoke advancement [" + title + "] from " + who + " as they don't have it"));
        }
        String msg = grant ? "Granted the advancement [" + title + "] to " + who
                : "Revoked the advancement [" + title + "] from " + who;
        c.getSource().sendSuccess(() -> Component.literal(msg), true);
        return changed;
    }
}
