// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (server or entity), with permission level and output.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    /**
     * @param entity    the entity running the command, null for the server console
     * @param textName  the name used for this source (player name, or e.g. "Server")
     */
    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, Vec3 position, int permissionLevel,
                              String textName) {
        this(server, entity, position, permissionLevel, textName, false);
    }

    private CommandSourceStack(MinecraftServer server, @Nullable Entity entity, Vec3 position, int permissionLevel,
                               String textName, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, entity, position, level, textName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, position, permissionLevel, textName, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public Vec3 getPosition() {
        return position;
    }

    public String getTextName() {
        return textName;
    }

    /** Prints "[cmd] text" unless the output is suppressed. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) print("[cmd] ", message.get());
    }

    /** Prints "[cmd!] text" unless the output is suppressed. */
    public void sendFailure(Component message) {
        if (!silent) print("[cmd!] ", message);
    }

    /** Prints "[cmd] text" unless the output is suppressed. */
    public void sendSystemMessage(Component message) {
        if (!silent) print("[cmd] ", message);
    }

    private static void print(String prefix, Component message) {
        System.out.println(prefix + message.getString().replaceAll("\u00a7.", ""));
    }
}
