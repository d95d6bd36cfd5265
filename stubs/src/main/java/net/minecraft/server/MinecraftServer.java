// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a single-threaded integrated server: levels, players, data packs and reloads, task queue, ticking, saving.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle for the host: {@code new MinecraftServer(runDir)}, fill the pack repository (post
 * AddPackFindersEvent with {@code getPackRepository()::addPack}), {@link #start()}, then
 * {@link #addPlayer} / {@link #tickServer()} / {@link #runAllTasks()} as needed, {@link #saveAll()},
 * and finally {@link #stop()}.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;
    private final PackRepository packRepository = new PackRepository(PackType.SERVER_DATA);
    private final GameRules gameRules = new GameRules();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<TickTask> tasks = new ArrayDeque<>();
    private final RecipeManager recipeManager;
    private ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(Map.of());
    @Nullable private Commands commands;
    private int tickCount;
    private boolean running;

    /** A server whose world lives in {@code <runDir>/world}; creates the overworld, nether and end. */
    public MinecraftServer(Path runDir) {
        this.serverDirectory = runDir;
        this.worldDirectory = runDir.resolve("world");
        this.profileCache = new GameProfileCache(runDir.resolve("usercache.json"));
        this.recipeManager = new RecipeManager(registryAccess());
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, ChunkGenerator.flat(), worldDirectory));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, ChunkGenerator.VOID, worldDirectory.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, ChunkGenerator.VOID, worldDirectory.resolve("DIM1")));
    }

    // --- lifecycle -------------------------------------------------------------------------

    /**
     * Loads the saved world state, then the data of every available pack (all selected), builds the
     * commands (RegisterCommandsEvent), posts ServerStartingEvent and ServerStartedEvent.
     */
    public void start() {
        loadWorldState();
        packRepository.reload();
        packRepository.setSelected(packRepository.getAvailableIds());
        reloadData();
        running = true;
        this.commands = new Commands();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Logs everyone out, saves, posts ServerStoppedEvent. */
    public void stop() {
        if (!running) return;
        running = false;
        playerList.removeAll();
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public boolean isRunning() { return running; }

    /** One server tick: queued tasks, every level, every player, then ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) if (!p.isRemoved()) p.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
    }

    public int getTickCount() { return tickCount; }

    /** Runs the queued tasks (those queued while running wait for the next call). */
    public void runAllTasks() {
        int n = tasks.size();
        for (int i = 0; i < n && !tasks.isEmpty(); i++) {
            TickTask t = tasks.poll();
            try {
                t.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on server", e);
            }
        }
    }

    /** Queues the runnable for the server thread (run on the next pump). */
    @Override
    public void execute(Runnable task) { tell(new TickTask(tickCount, task)); }

    public void tell(TickTask task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        execute(() -> {
            task.run();
            f.complete(null);
        });
        return f;
    }

    public boolean isSameThread() { return true; }

    // --- players ---------------------------------------------------------------------------

    /** Stand-in helper: logs in a new player in the overworld with the given permission level (0-4). */
    public ServerPlayer addPlayer(String name, UUID uuid, int opLevel) {
        return addPlayer(name, uuid, opLevel, p -> { });
    }

    /** As above; {@code connect} runs before the login events, as a client's connection exists before it logs in. */
    public ServerPlayer addPlayer(String name, UUID uuid, int opLevel, java.util.function.Consumer<ServerPlayer> connect) {
        GameProfile profile = new GameProfile(uuid, name);
        playerList.setOpLevel(uuid, opLevel);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        connect.accept(player);
        playerList.placeNewPlayer(player);
        return player;
    }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile.getId()); }

    public GameProfileCache getProfileCache() { return profileCache; }

    public boolean isSingleplayer() { return true; }

    public boolean isDedicatedServer() { return false; }

    // --- levels ----------------------------------------------------------------------------

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public GameRules getGameRules() { return gameRules; }

    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.shared(); }

    // --- data ------------------------------------------------------------------------------

    public PackRepository getPackRepository() { return packRepository; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** Selects these packs and reloads all data from them (done at once; the future is already complete). */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        reloadData();
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /** Reads tags, loot tables, global loot modifiers, recipes and advancements from the selected packs, then re-posts the trade events. */
    private void reloadData() {
        try (MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA,
                packRepository.openAllSelected())) {
            ReloadableServerResources.loadTags(resources);
            reloadableRegistries = ReloadableServerRegistries.load(resources, registryAccess());
            net.neoforged.neoforge.common.loot.LootModifierManager.load(resources, registryAccess());
            Map<net.minecraft.resources.ResourceLocation, JsonElement> recipes = ReloadableServerResources.readJson(resources, "recipe");
            recipeManager.apply(recipes);
            advancements.reload(resources, registryAccess());
        }
        net.minecraft.world.entity.npc.VillagerTrades.postTradeEvents(registryAccess());
    }

    // --- commands --------------------------------------------------------------------------

    /** The console's command source: permission level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, Vec3.atCenterOf(overworld().getSharedSpawnPos()), 4, "Server");
    }

    /** Prints "[server] text". */
    public void sendSystemMessage(Component message) {
        System.out.println("[server] " + message.getString().replaceAll("\u00a7.", ""));
    }

    // --- files -----------------------------------------------------------------------------

    public Path getServerDirectory() { return serverDirectory; }

    /** {@code <runDir>/world} joined with the resource (ROOT = the world folder). */
    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    /** Saves players, levels (saved data, state, entities) and the game rules. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
        try {
            Files.createDirectories(worldDirectory);
            CompoundTag tag = new CompoundTag();
            tag.put("GameRules", gameRules.createTag());
            tag.putInt("TickCount", tickCount);
            NbtIo.writeCompressed(tag, worldDirectory.resolve("level.dat"));
        } catch (Exception e) {
            LOGGER.error("Could not save level.dat", e);
        }
    }

    private void loadWorldState() {
        Path file = worldDirectory.resolve("level.dat");
        if (Files.isRegularFile(file)) {
            try {
                CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                gameRules.loadFromTag(tag.getCompound("GameRules"));
                tickCount = tag.getInt("TickCount");
            } catch (Exception e) {
                LOGGER.error("Could not read level.dat", e);
            }
        }
        for (ServerLevel level : levels.values()) level.load();
    }
}
