// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the logged-in players, their permission levels, saved data, advancements and stats.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    // --- joining & leaving -----------------------------------------------------------------

    /**
     * Logs the player in: loads its saved data (position, inventory, ...), adds it to its level, then posts
     * OnDatapackSyncEvent and PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        ServerLevel level = load(player);
        if (level != player.level()) player.setLevel(level);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addFreshEntity(player);
        getPlayerAdvancements(player).setPlayer(player);
        // This stub sends no login packets and broadcasts no join message, unlike Minecraft's
        // placeNewPlayer.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(players, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: PlayerLoggedOutEvent, save, and removal from its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.closeContainer();
        player.level().removeEntity(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        PlayerAdvancements adv = advancements.remove(player.getUUID());
        if (adv != null) adv.save();
        ServerStatsCounter st = stats.remove(player.getUUID());
        if (st != null) st.save();
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    private Path playerFile(UUID id) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    /** Reads the player's saved data if there is any; returns the level it belongs in. */
    private ServerLevel load(ServerPlayer player) {
        Path file = playerFile(player.getUUID());
        if (!Files.isRegularFile(file)) return player.serverLevel();
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("Dimension"));
            ServerLevel level = dim == null ? null
                    : server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim));
            if (level == null) level = server.overworld();
            player.setLevel(level);
            player.load(tag);
            return level;
        } catch (Exception e) {
            LOGGER.error("Failed to load player data for {}", player.getGameProfile().getName(), e);
            return player.serverLevel();
        }
    }

    protected void save(ServerPlayer player) {
        try {
            Path file = playerFile(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
        PlayerAdvancements adv = advancements.get(player.getUUID());
        if (adv != null) adv.save();
        ServerStatsCounter st = stats.get(player.getUUID());
        if (st != null) st.save();
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    // --- lookup ----------------------------------------------------------------------------

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    /**
     * This stub always gives 20, while Minecraft takes the limit from the server's configured
     * maximum player count.
     */
    public int getMaxPlayers() { return 20; }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    // --- permissions -----------------------------------------------------------------------

    /** Sets a player's permission level (0 = not an operator, 4 = full). */
    public void setOpLevel(UUID id, int level) {
        if (level <= 0) opLevels.remove(id);
        else opLevels.put(id, level);
    }

    /**
     * In this stub, operators exist only in the in-memory map, whereas Minecraft's op list is also
     * saved to ops.json.
     */
    public void op(GameProfile profile) { setOpLevel(profile.getId(), 4); }

    public void deop(GameProfile profile) { setOpLevel(profile.getId(), 0); }

    public boolean isOp(GameProfile profile) { return opLevels.containsKey(profile.getId()); }

    public int getOpLevel(UUID id) { return opLevels.getOrDefault(id, 0); }

    // --- messages & packets ----------------------------------------------------------------

    /** Prints "[chat] text" once (or "[actionbar] text"). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // This stub only writes to standard output, stripping section-sign formatting codes, while
        // Minecraft sends the message to every online player.
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString().replaceAll("\u00a7.", ""));
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) p.connection.send(packet);
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer p : players) if (p.level().dimension() == dimension) p.connection.send(packet);
    }

    // --- per-player data -------------------------------------------------------------------

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> {
            return new PlayerAdvancements(
                    server.getWorldPath(LevelResource.ROOT).resolve("advancements").resolve(id + ".json"), player);
        });
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(),
                id -> new ServerStatsCounter(server.getWorldPath(LevelResource.ROOT).resolve("stats").resolve(id + ".json")));
    }

    /** After a data reload: advancements re-linked, then OnDatapackSyncEvent for everyone. */
    public void reloadResources() {
        for (PlayerAdvancements a : advancements.values()) a.reload(server.getAdvancements());
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(players, null));
    }
}
