// Stand-in for Minecraft's net.minecraft.world.entity.Entity: id, UUID, type, level, position/rotation, box, data, save/load. No physics.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    public int tickCount;
    public float fallDistance;
    private boolean onGround = true;

    @Nullable private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    @Nullable private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean silent;
    private boolean noGravity;
    private int remainingFireTicks;
    private int portalCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    // --- identity ----------------------------------------------------------------------

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    /** Moves this entity object into another level (used when changing dimension). */
    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer getServer() { return level.getServer(); }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return level.damageSources(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    // --- position ------------------------------------------------------------------------

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getEyeY() { return y + dimensions.eyeHeight(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /**
     * Ignores partialTick and returns the current eye position, whereas Minecraft interpolates
     * between the previous and current tick's position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        moveTo(x, y, z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * Clamps pitch to -90..90 on every set; Minecraft's setXRot stores the value as given and
     * clamps only in its move methods.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }

    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    /** Unit vector the entity looks along. */
    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    /**
     * Uses the current pitch and yaw for any partialTick, where Minecraft interpolates rotation by
     * it; for yRot 0 and xRot 0 the result is (0, 0, 1).
     */
    public Vec3 getViewVector(float partialTick) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public void addDeltaMovement(Vec3 v) { this.deltaMovement = deltaMovement.add(v); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB bb) { this.bb = bb; }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // --- state ---------------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    /**
     * Only copies the current position into the old one and counts down ticks; unlike Minecraft,
     * it deals no fire damage and checks no water, lava or portals.
     */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (portalCooldown > 0) portalCooldown--;
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    /** Marks the entity removed; levels drop removed entities. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    /** Clears the removal mark (an entity moved to another level keeps living there). */
    public void revive() { removalReason = null; }

    /**
     * Returns true whenever the entity is not invulnerable to the source; Minecraft's base
     * Entity.hurt returns false either way and only marks the entity hurt.
     */
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source);
    }

    /**
     * Checks only removal and the invulnerable flag; Minecraft also lets creative-mode attackers
     * through and makes fire-immune entities and fall-damage-immune types ignore fire and falls.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public void resetFallDistance() { fallDistance = 0; }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSteppingCarefully() { return shiftKeyDown; }

    public boolean isSuppressingBounce() { return shiftKeyDown; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean hasGlowingTag() { return glowing; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public boolean isCurrentlyGlowing() { return glowing; }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Math.round(seconds * 20));
    }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void clearFire() { remainingFireTicks = 0; }

    public int getPortalCooldown() { return portalCooldown; }

    public void setPortalCooldown(int ticks) { this.portalCooldown = ticks; }

    public void setPortalCooldown() { this.portalCooldown = 300; }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // --- names & tags --------------------------------------------------------------------

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    /**
     * Only copies the name; Minecraft also applies team formatting and adds a hover event and
     * insertion text.
     */
    public Component getDisplayName() { return getName().copy(); }

    @Nullable
    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** NeoForge's per-entity custom data, saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) {
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level.getServer(), this, position(), getPermissionLevel(), getName().getString());
    }

    protected int getPermissionLevel() { return 0; }

    // --- save / load ---------------------------------------------------------------------

    /** Writes the entity with its type id under "id"; false when it shouldn't be saved. */
    public boolean save(CompoundTag tag) {
        if (isRemoved() && removalReason != RemovalReason.UNLOADED_TO_CHUNK) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public String getEncodeId() {
        return type.canSerialize() ? EntityType.getKey(type).toString() : null;
    }

    /**
     * Writes no Air, TicksFrozen, HasVisualFire or Passengers entries, which Minecraft's
     * saveWithoutId also stores.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", Component.Serializer.toJson(customName, level.registryAccess()));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * Unlike Minecraft, which zeroes any motion component larger than 10 and rejects non-finite
     * positions, this takes saved values as they are.
     */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        if (pos.size() == 3) moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            customName = Component.Serializer.fromJson(tag.getString("CustomName"), level.registryAccess());
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }
}
