// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension: server link, players, weather, forced chunks, saved data, entity ticking and persistence.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerLevel.class);
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;
    /** Scheduled block ticks: position -> the block and the game time it ticks at (not saved). */
    private final Map<BlockPos, Pair<Block, Long>> blockTicks = new LinkedHashMap<>();

    /**
     * @param folder this dimension's folder inside the world (the world folder itself for the overworld);
     *               saved data lives in its "data" subfolder
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, Path folder) {
        super(dimension, false, generator);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        int surface = getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0);
        if (surface > getMinBuildHeight()) this.spawnPos = new BlockPos(0, surface, 0);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return server.getGameRules(); }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        // This stub can return a dead player, while Minecraft picks only among living players.
        List<ServerPlayer> ps = players();
        return ps.isEmpty() ? null : ps.get(getRandom().nextInt(ps.size()));
    }

    // --- spawn ------------------------------------------------------------------------------

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public float getSharedSpawnAngle() { return spawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    // --- weather ----------------------------------------------------------------------------

    /** Sets clear weather for {@code clearTime} ticks, or rain (and thunder) for {@code weatherTime} ticks. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
        setRainLevel(raining ? 1.0f : 0.0f);
        setThunderLevel(thundering ? 1.0f : 0.0f);
    }

    private void tickWeather() {
        if (!server.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) return;
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = thundering = false;
        } else {
            // When a timer reaches zero its state flips once and the timer stays at zero, so the
            // weather stops changing after that; Minecraft instead draws a new random duration and
            // keeps cycling.
            if (rainTime > 0 && --rainTime == 0) raining = !raining;
            if (thunderTime > 0 && --thunderTime == 0) thundering = !thundering;
        }
        // In this stub the rain and thunder levels jump straight to 0 or 1; Minecraft moves them
        // toward the target by 0.01 each tick.
        setRainLevel(raining ? 1.0f : 0.0f);
        setThunderLevel(thundering ? 1.0f : 0.0f);
    }

    // --- chunks -----------------------------------------------------------------------------

    /** Marks a chunk force-loaded (or not); true when that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) getChunk(x, z);
        return changed;
    }

    public LongSet getForcedChunks() { return forcedChunks; }

    // --- biomes -----------------------------------------------------------------------------

    /** The nearest position (searching outward in steps) whose biome passes the test, or null. */
    @Nullable
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos origin, int radius,
                                                            int horizontalStep, int verticalStep) {
        // This stub ignores verticalStep and tests only the origin's height; Minecraft's search
        // also steps through heights.
        int step = Math.max(1, horizontalStep);
        for (int r = 0; r <= radius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += step) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos p = origin.offset(dx, 0, dz);
                    Holder<Biome> biome = getBiome(p);
                    if (test.test(biome)) return Pair.of(p, biome);
                }
            }
        }
        return null;
    }

    // --- ticking ----------------------------------------------------------------------------

    /** One level tick: time, weather, scheduled block ticks, non-player entities (players are ticked by the server), block entities. */
    public void tick() {
        tickTime(server.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        tickWeather();
        tickBlocks();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer || e.isRemoved() || e.level() != this) continue;
            e.tick();
        }
        tickBlockEntities();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.putIfAbsent(pos.immutable(), Pair.of(block, getGameTime() + delay));
    }

    private void tickBlocks() {
        List<BlockPos> due = blockTicks.entrySet().stream().filter(e -> e.getValue().getSecond() <= getGameTime())
                .map(Map.Entry::getKey).toList();
        for (BlockPos pos : due) {
            Block block = blockTicks.remove(pos).getFirst();
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        }
    }

    // --- saving -----------------------------------------------------------------------------

    /** Writes saved data, changed chunks (chunks.dat), level state (time, weather, spawn, forced chunks) and non-player entities. */
    public void save() {
        dataStorage.save();
        // Minecraft keeps chunks and entities in region files, and time, weather and spawn in
        // level.dat, so this stub's chunks.dat and level_state.dat files do not match its world
        // format.
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", getGameTime());
        tag.putLong("DayTime", getDayTime());
        tag.putBoolean("raining", raining);
        tag.putBoolean("thundering", thundering);
        tag.putInt("rainTime", rainTime);
        tag.putInt("thunderTime", thunderTime);
        tag.putInt("clearWeatherTime", clearWeatherTime);
        tag.putLong("SpawnPos", spawnPos.asLong());
        tag.putFloat("SpawnAngle", spawnAngle);
        tag.putLongArray("ForcedChunks", forcedChunks.toLongArray());
        ListTag entities = new ListTag();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer) continue;
            CompoundTag et = new CompoundTag();
            if (e.save(et)) entities.add(et);
        }
        tag.put("Entities", entities);
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(saveChunks(registryAccess()), folder.resolve("chunks.dat"));
            NbtIo.writeCompressed(tag, folder.resolve("level_state.dat"));
        } catch (IOException e) {
            LOGGER.error("Could not save level {}", dimension().location(), e);
        }
    }

    /** Reads what {@link #save} wrote, if anything. */
    public void load() {
        Path chunks = folder.resolve("chunks.dat");
        if (Files.isRegularFile(chunks)) {
            try {
                loadChunks(NbtIo.readCompressed(chunks, NbtAccounter.unlimitedHeap()), registryAccess());
            } catch (Exception e) {
                LOGGER.error("Could not load chunks of {}", dimension().location(), e);
            }
        }
        Path file = folder.resolve("level_state.dat");
        if (!Files.isRegularFile(file)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            setGameTime(tag.getLong("Time"));
            setDayTime(tag.getLong("DayTime"));
            raining = tag.getBoolean("raining");
            thundering = tag.getBoolean("thundering");
            rainTime = tag.getInt("rainTime");
            thunderTime = tag.getInt("thunderTime");
            clearWeatherTime = tag.getInt("clearWeatherTime");
            setRainLevel(raining ? 1.0f : 0.0f);
            setThunderLevel(thundering ? 1.0f : 0.0f);
            if (tag.contains("SpawnPos")) spawnPos = BlockPos.of(tag.getLong("SpawnPos"));
            spawnAngle = tag.getFloat("SpawnAngle");
            for (long l : tag.getLongArray("ForcedChunks")) forcedChunks.add(l);
            ListTag entities = tag.getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                EntityType.create(entities.getCompound(i), this).ifPresent(this::addFreshEntity);
            }
        } catch (Exception e) {
            LOGGER.error("Could not load level {}", dimension().location(), e);
        }
    }

    public Path getFolder() { return folder; }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
