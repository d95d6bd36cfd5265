// Stand-in for Minecraft's net.minecraft.world.level.Level: one dimension: blocks (in chunks), block entities and their tickers, entities, time, weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps one dimension's blocks, block entities, entities, time and weather in memory. Blocks and
 * block entities live in chunks taken from the chunk source, and entities sit in an
 * insertion-ordered map keyed by id. Reading a position outside the build height gives air or
 * null. Several methods here are simpler than Minecraft's Level, as their comments say.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ChunkSource chunkSource;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final StructureManager structureManager = new StructureManager();
    @Nullable
    private DamageSources damageSources;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    /**
     * @param generator the terrain of chunks nobody changed yet ({@link ChunkGenerator#VOID} for none)
     */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, ChunkGenerator generator) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = dimension == NETHER ? DimensionType.NETHER : dimension == END ? DimensionType.END : DimensionType.OVERWORLD;
        this.chunkSource = new ChunkSource(this, generator);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    // ---- identity ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /**
     * Always a fixed 1.5 here, unlike Minecraft, where the value depends on the level's
     * difficulty, the day time, the chunk's inhabited time and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(1.5F);
    }

    // ---- height and chunks ----

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    /** The y above the top block of the column that counts for the heightmap type. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Every chunk that differs from generated terrain or carries data, for saving: {"Chunks": [...]}. */
    public net.minecraft.nbt.CompoundTag saveChunks(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (LevelChunk chunk : getChunkSource().getLoadedChunks()) {
            net.minecraft.nbt.CompoundTag t = chunk.save(registries);
            if (!t.getList("Blocks", 10).isEmpty() || !t.getList("BlockEntities", 10).isEmpty()
                    || t.contains("NeoForgeAttachments")) list.add(t);
            chunk.setUnsaved(false);
        }
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("Chunks", list);
        return tag;
    }

    /** Reads what {@link #saveChunks} wrote (blocks, block entities, attachments). */
    public void loadChunks(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = tag.getList("Chunks", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.getCompound(i);
            getChunk(t.getInt("xPos"), t.getInt("zPos")).load(t, registries);
        }
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Sets the block. When the block changes, the old one's onRemove runs (dropping its block
     * entity), then the new one's onPlace; a new EntityBlock gets its block entity. Returns false if
     * nothing changed or the position is outside the level.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Here the flags are only passed on to sendBlockUpdated, so no neighbour updates, shape
        // updates or light changes ever run. In Minecraft, UPDATE_NEIGHBORS and the other flags
        // trigger those updates.
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        chunk.setBlockState(pos, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!isClientSide) old.onRemove(this, pos, state, false);
        else if (!sameBlock && old.hasBlockEntity()) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return true; // changed again by onRemove
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.getBlock() instanceof EntityBlock eb && getBlockState(pos) == state) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = eb.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored here, unlike Minecraft, which adds the moved-by-piston flag when it
        // is true.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Replaces the block with air (or its fluid), dropping its loot first when asked. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        // No break particles, break sound level event or block-destroy game event are raised here,
        // unlike Minecraft's destroyBlock.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Hook for levels that tell clients about changed blocks (the server level). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    /** Puts a block entity into the level at its position (only where its block is an EntityBlock). */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (isOutsideBuildHeight(pos) || !getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        getChunkAt(pos).setBlockEntity(be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    /** Called by {@link BlockEntity#setChanged()}; marks the chunk as changed. */
    public void blockEntityChanged(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).setUnsaved(true);
    }

    /** Every block entity in the level's chunks. */
    public List<BlockEntity> getAllBlockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (LevelChunk chunk : getChunkSource().getLoadedChunks()) out.addAll(chunk.getBlockEntities().values());
        return out;
    }

    /**
     * Runs the ticker of every block entity once (the ticker its block state gives for this level,
     * see EntityBlock.getTicker). The level's owner calls this once per level tick.
     */
    public void tickBlockEntities() {
        for (BlockEntity be : getAllBlockEntities()) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockPos pos = be.getBlockPos();
            if (getBlockEntity(pos) != be) continue;
            BlockState state = getBlockState(pos);
            tick(be, state);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(T be, BlockState state) {
        BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    // ---- capabilities (NeoForge) ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capabilities are looked up fresh every time, so there is no cache to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities ----

    /** Adds the entity to the level (players too); false if it is removed or already there. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes the entity out of the level (normally done by dropping removed entities lazily). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    /** The level's live entities, in the order they were added; removed ones are dropped. */
    public List<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** The players in the level (the player entities among its entities). */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** The nearest non-spectator player within {@code distance} (any distance if negative), or null. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            // Spectators are always skipped here; in Minecraft this overload filters only by the
            // given predicate.
            if (p.isSpectator() || predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best == null || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, null);
    }

    /** Whether no block's collision shape overlaps the box. */
    public boolean noCollision(AABB box) {
        // Only the cells the box covers are checked, and entities are ignored. Minecraft also
        // looks one cell further, for shapes taller than a block such as fences, and collides with
        // entities such as boats.
        int x1 = (int) Math.floor(box.minX), y1 = (int) Math.floor(box.minY), z1 = (int) Math.floor(box.minZ);
        int x2 = (int) Math.floor(box.maxX), y2 = (int) Math.floor(box.maxY), z2 = (int) Math.floor(box.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) {
            p.set(x, y, z);
            BlockState state = getBlockState(p);
            if (state.isAir()) continue;
            for (AABB b : state.getCollisionShape(this, p).toAabbs(p)) if (b.intersects(box)) return false;
        }
        return true;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    // ---- time and weather ----

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** One tick of time: game time always, day time when the daylight cycle runs. */
    public void tickTime(boolean advanceDayTime) {
        gameTime++;
        if (advanceDayTime) dayTime++;
    }

    public boolean isDay() {
        // Decided from day time alone. In Minecraft, isDay is false in fixed-time dimensions such
        // as the Nether and the End, and otherwise follows sky darkness, which weather also
        // raises.
        long t = dayTime % 24000L;
        return t < 12542L || t > 23460L;
    }

    public boolean isNight() {
        return !isDay();
    }

    /** 0 = full moon ... 4 = new moon; changes every day. */
    public int getMoonPhase() {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public float getRainLevel(float partialTick) {
        // partialTick is ignored here; Minecraft interpolates from the previous tick's rain level.
        return rainLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        // partialTick is ignored here too; Minecraft interpolates both the thunder level and the
        // rain level.
        return thunderLevel * rainLevel;
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        // Minecraft also requires sky light and no ceiling in the dimension before it reports
        // thunder; this stub checks only the level.
        return getThunderLevel(1.0F) > 0.9F;
    }

    // ---- biomes ----

    /** The biome at the position: the level's one biome, "minecraft:plains" from the biome registry. */
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives plains here, or a bare fallback Biome if the registry lacks plains,
        // unlike Minecraft, which reads the biome stored at that position.
        Registry<Biome> biomes = registryAccess().registry(Registries.BIOME).orElse(null);
        if (biomes != null) {
            var plains = biomes.getHolder(Biome.PLAINS);
            if (plains.isPresent()) return plains.get();
        }
        return Holder.direct(FALLBACK_BIOME);
    }

    private static final Biome FALLBACK_BIOME = new Biome();

    // ---- sounds ----

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        playSound(except, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    /**
     * Posts PlayLevelSoundEvent.AtPosition; unless cancelled or silenced, hands the sound to
     * {@link #playSoundToListeners} (the server level sends it on to players).
     */
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getNewVolume() <= 0) return;
        playSoundToListeners(except, x, y, z, sound, source, event.getNewVolume(), pitch);
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        PlayLevelSoundEvent.AtEntity event = new PlayLevelSoundEvent.AtEntity(entity, holder, source, volume);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled() || event.getNewVolume() <= 0) return;
        playSoundToListeners(except, entity.getX(), entity.getY(), entity.getZ(), holder, source, event.getNewVolume(), pitch);
    }

    /** Hook: actually deliver a sound that passed the event. Nothing is heard by default. */
    protected void playSoundToListeners(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch) {
    }

    // ---- ray casts ----

    /** Walks the ray block by block and returns the first block (or fluid) shape it enters, else a miss at the end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        for (int guard = 0; guard < 16384; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = to.subtract(from);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z).getOpposite(), BlockPos.containing(to.x, to.y, to.z));
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = clipShape(ctx.getBlockShape(state, this, pos), pos, from, to);
        FluidState fluid = state.getFluidState();
        if (ctx.canPickFluid(fluid)) {
            BlockHitResult f = clipShape(net.minecraft.world.phys.shapes.Shapes.block(), pos, from, to);
            if (f != null && (best == null || from.distanceToSqr(f.getLocation()) < from.distanceToSqr(best.getLocation()))) best = f;
        }
        return best;
    }

    @Nullable
    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestSq = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs(pos)) {
            var at = box.clip(from, to);
            if (at.isEmpty()) continue;
            Vec3 v = at.get();
            double d = from.distanceToSqr(v);
            if (d < bestSq) {
                bestSq = d;
                best = new BlockHitResult(v, face(box, v), pos, box.contains(from));
            }
        }
        return best;
    }

    /** The face of the box the point lies on (the nearest one). */
    private static Direction face(AABB b, Vec3 v) {
        double[] dist = {v.y - b.minY, b.maxY - v.y, v.z - b.minZ, b.maxZ - v.z, v.x - b.minX, b.maxX - v.x};
        Direction[] dirs = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(dist[i]) < Math.abs(dist[best])) best = i;
        return dirs[best];
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /**
     * A simple explosion: blocks within the radius whose blast resistance the (distance-decayed)
     * power overcomes are destroyed (not for NONE), entities within twice the radius are hurt.
     * ExplosionEvent.Detonate may take blocks and entities out first. With fire, some of the
     * cleared spots above solid ground catch fire.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire);
        if (isClientSide) return explosion;
        List<BlockPos> blocks = new ArrayList<>();
        if (interaction != ExplosionInteraction.NONE) {
            // Blocks are chosen by a cube scan with a linear power falloff. Minecraft instead
            // casts rays from the centre and lets each block along a ray absorb power. No
            // ExplosionEvent.Start is posted first, as NeoForge does.
            int r = (int) Math.ceil(radius);
            BlockPos center = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                double d = Math.sqrt(p.getCenter().distanceToSqr(x, y, z));
                if (d > radius) continue;
                BlockState state = getBlockState(p);
                if (state.isAir() || state.getDestroySpeed(this, p) < 0) continue;
                float power = radius * 1.3F - (float) d * 0.75F;
                if (power > (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F) blocks.add(p.immutable());
            }
        }
        double reach = radius * 2.0;
        List<Entity> hit = getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.position().distanceTo(new Vec3(x, y, z)) <= reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, blocks, hit));
        for (BlockPos p : blocks) {
            BlockState state = getBlockState(p);
            if (this instanceof net.minecraft.server.level.ServerLevel sl && !state.isAir()) {
                var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(sl)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, p.getCenter())
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL,
                                net.minecraft.world.item.ItemStack.EMPTY)
                        .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY,
                                getBlockEntity(p))
                        .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, source)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.EXPLOSION_RADIUS, radius);
                for (var stack : state.getDrops(params)) Block.popResource(this, p, stack);
            }
            setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        explosion.getToBlow().addAll(blocks);
        for (Entity e : hit) {
            double impact = 1.0 - e.position().distanceTo(new Vec3(x, y, z)) / reach;
            // Unlike Minecraft, damage here ignores how much of the entity the blast can see; only
            // distance counts.
            float damage = (float) ((int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            e.hurt(damageSources().explosion(source, source), damage);
        }
        if (fire) {
            for (BlockPos p : blocks) {
                if (random.nextInt(3) == 0 && getBlockState(p).isAir()
                        && getBlockState(p.below()).isFaceSturdy(this, p.below(), Direction.UP)) {
                    setBlock(p, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
