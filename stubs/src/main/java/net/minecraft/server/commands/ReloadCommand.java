// Stand-in for Minecraft's net.minecraft.server.commands.ReloadCommand: "reload" re-reads the selected data packs and sends the data to every player again.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            PackRepository repo = c.getSource().getServer().getPackRepository();
            repo.reload();
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            c.getSource().getServer().reloadResources(repo.getSelectedIds());
            return 0;
        }));
    }
}
