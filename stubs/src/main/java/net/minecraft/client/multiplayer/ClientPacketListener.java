// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of the connection — registries, recipes, advancements, players, commands.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final ClientAdvancements advancements;
    private final Connection connection = new Connection();
    private Set<ResourceKey<Level>> levels = Set.of(Level.OVERWORLD, Level.NETHER, Level.END);
    private Supplier<? extends Collection<GameProfile>> onlinePlayers = List::of;
    private Consumer<String> commandHandler = command -> System.out.println("[cmd-unsent] /" + command);

    public ClientPacketListener(RegistryAccess registryAccess, RecipeManager recipeManager, ClientAdvancements advancements) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        this.advancements = advancements;
    }

    // ---- host set-up ----

    /** Host: the dimensions the server has. */
    public void setLevels(Set<ResourceKey<Level>> levels) {
        this.levels = levels;
    }

    /** Host: where the tab list comes from (asked on every call). */
    public void setOnlinePlayers(Supplier<? extends Collection<GameProfile>> onlinePlayers) {
        this.onlinePlayers = onlinePlayers;
    }

    /** Host: runs a command (without the slash) for this client's player on the server. */
    public void setCommandHandler(Consumer<String> commandHandler) {
        this.commandHandler = commandHandler;
    }

    // ---- mod side ----

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers.get().stream().map(PlayerInfo::new).toList();
    }

    public Connection getConnection() {
        return connection;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.ALL;
    }

    /** Sends a command (no leading slash) to the server. */
    public void sendCommand(String command) {
        commandHandler.accept(command);
    }
}
