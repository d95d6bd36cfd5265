/*
 * Drives a mob whose name, model, equipment, size, movement and health come from an NPC definition
 * looked up by the id held in synced data. On the server, every 20 ticks the entity re-resolves
 * that definition, first from the quest book and then from the draft, and mirrors it onto its
 * synced fields, equipment, restriction area and attributes. It then evaluates presence
 * conditions, either discarding a naturally spawned NPC or toggling the away flag that gates
 * wandering, movement and damage. Clients only read the synced fields, and a change to model,
 * scale or baby recomputes the hitbox. Interaction, death and respawn go through NpcEngine, and
 * NBT keeps the id, look fields, natural flag and home.
 */
package dev.velvevo.npc;

import dev.velvevo.Velvevo;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.cobblemon.CobblemonData;
import dev.velvevo.event.EventEngine;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.npc.NpcDef;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The custom mob behind NPCs. Its look and behavior come from the NPC
 * definition and reach clients as synced entity data (model id + look).
 */
public class NpcEntity extends PathfinderMob {

    /**
     * Definition id; syncFromDef and checkPresence do nothing while no definition resolves for it.
     */
    private static final EntityDataAccessor<String> DATA_NPC =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Stored as a string so an unparsable value can still sync; model() falls back to the default
     * model for it.
     */
    private static final EntityDataAccessor<String> DATA_MODEL =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Written only by checkPresence for non-natural NPCs; while true it blocks the wander goals,
     * horizontal movement and ordinary damage.
     */
    private static final EntityDataAccessor<Boolean> DATA_AWAY =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Hitbox multiplier; the default 1.0 leaves the dimensions unscaled.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_BABY =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_SKIN =
            SynchedEntityData.defineId(NpcEntity.class, EntityDataSerializers.STRING);

    /**
     * Server-side only, refreshed from the definition on each sync, and read by the look goal's
     * canUse.
     */
    private boolean lookAtPlayer = true;
    /** Whether this NPC strolls within its wander radius. */
    private boolean wander;
    /** Whether the NPC can be damaged and killed. */
    private boolean mortal;
    /** Spawned naturally (discarded when no longer wanted) rather than placed manually. */
    private boolean natural;
    /**
     * Anchor of the wander restriction; null until loaded from NBT or captured on the first sync.
     */
    @Nullable
    private BlockPos home;

    public NpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Keeps the mob out of vanilla despawning, so natural NPCs leave only through the discard
        // in checkPresence.
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NPC, "");
        builder.define(DATA_MODEL, NpcDef.DEFAULT_MODEL.toString());
        builder.define(DATA_AWAY, false);
        builder.define(DATA_SCALE, 1.0f);
        builder.define(DATA_BABY, false);
        builder.define(DATA_SKIN, "");
    }

    @Override
    protected void registerGoals() {
        // Each goal re-checks its flag whenever canUse runs, so flags changed by a later sync take
        // effect without re-registering goals. Floating is gated by wander too, so a fixed NPC
        // does not bob upward in water.
        goalSelector.addGoal(0, new FloatGoal(this) {
            @Override public boolean canUse() { return wander && super.canUse(); }
        });
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.8) {
            @Override public boolean canUse() { return wander && !isAway() && super.canUse(); }
        });
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override public boolean canUse() { return wander && !isAway() && super.canUse(); }
        });
        // Priority 1 places looking between floating (0) and returning home (2) even though it is
        // added last.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0f) {
            @Override public boolean canUse() { return lookAtPlayer && super.canUse(); }
        });
    }

    // --- identity & state ----------------------------------------------------------------

    public String npcId() {
        return entityData.get(DATA_NPC);
    }

    /**
     * The sync must run before setHealth so the max-health attribute already holds the
     * definition's value; on the client the sync returns early and health uses the current
     * maximum.
     */
    public void setNpcId(String id) {
        entityData.set(DATA_NPC, id);
        syncFromDef();
        setHealth(getMaxHealth()); // initialize health to the configured max
    }

    public ResourceLocation model() {
        // tryParse yields null for an invalid id such as one containing spaces, which then maps to
        // the default model.
        ResourceLocation rl = ResourceLocation.tryParse(entityData.get(DATA_MODEL));
        return rl == null ? NpcDef.DEFAULT_MODEL : rl;
    }

    /** True while the NPC's presence conditions are unmet. */
    public boolean isAway() {
        return entityData.get(DATA_AWAY);
    }

    @Override
    public boolean isBaby() {
        return entityData.get(DATA_BABY);
    }

    /** Skin id, or empty when none is set. */
    public String skin() {
        return entityData.get(DATA_SKIN);
    }

    /** Apply a full look set directly (live editor preview). */
    public void preview(ResourceLocation model, NpcDef.Looks looks) {
        // Only changed values are written, avoiding redundant synced-data updates. The next
        // periodic sync reapplies the resolved definition's looks, so a preview lasts only while
        // it agrees with that definition.
        if (!model.toString().equals(entityData.get(DATA_MODEL))) {
            entityData.set(DATA_MODEL, model.toString());
        }
        for (String slot : NpcDef.Looks.SLOTS) {
            // Every SLOTS entry must be a valid EquipmentSlot name, since byName throws for an
            // unknown name.
            EquipmentSlot s = EquipmentSlot.byName(slot);
            if (!ItemStack.matches(getItemBySlot(s), looks.item(slot))) {
                setItemSlot(s, looks.item(slot).copy());
            }
        }
        if (entityData.get(DATA_BABY) != looks.baby()) entityData.set(DATA_BABY, looks.baby());
        if (!entityData.get(DATA_SKIN).equals(looks.skin())) entityData.set(DATA_SKIN, looks.skin());
    }

    /** The NPC's size scale. */
    public float npcScale() {
        return entityData.get(DATA_SCALE);
    }

    public boolean isNatural() {
        return natural;
    }

    public void setNatural(boolean natural) {
        this.natural = natural;
    }

    public BlockPos home() {
        // Before a home is captured, the current block position stands in.
        return home != null ? home : blockPosition();
    }

    // --- config sync ---------------------------------------------------------------------

    /** Resolve the definition (committed book first, then the unsaved draft). */
    @Nullable
    private NpcDef def() {
        NpcDef def = QuestEngine.book().npc(npcId());
        // The draft is consulted only when the book has no NPC with this id.
        return def != null ? def : QuestEngine.draft().npc(npcId());
    }

    /** Pull the live-editable parts (name, model, look-at / wander / health) from the definition. */
    private void syncFromDef() {
        // Definitions are resolved only on the server; clients see the results through synced data
        // and equipment.
        if (level().isClientSide) return;
        NpcDef def = def();
        if (def == null) return;

        NpcDef.Looks looks = def.looks();
        // A negative colour means an uncoloured name, e.g. -1 gives the plain literal.
        Component name = looks.nameColor() >= 0
                ? Component.literal(def.name()).withColor(looks.nameColor())
                : Component.literal(def.name());
        // Comparing first avoids resending the name every second when nothing changed.
        if (!name.equals(getCustomName())) setCustomName(name);
        setCustomNameVisible(def.showName());

        if (!def.model().toString().equals(entityData.get(DATA_MODEL))) {
            entityData.set(DATA_MODEL, def.model().toString());
        }
        lookAtPlayer = def.lookAt();

        NpcDef.Behavior b = def.behavior();
        // Captured once and then kept, so the wander area stays centred on the first synced spot
        // even as the NPC moves.
        if (home == null) home = blockPosition();
        wander = b.wanders();
        if (wander) {
            // The centre and radius set here are what MoveTowardsRestrictionGoal walks back
            // toward.
            this.restrictTo(home, b.radius());
        } else {
            this.clearRestriction();
        }
        mortal = b.mortal();
        // Invulnerability mirrors mortality, matching the mortal check in hurt.
        setInvulnerable(!mortal);
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        // Current health is only clamped down, never raised: dropping max 20 to 10 at health 15
        // gives 10, while raising 10 to 20 at health 10 leaves 10.
        if (maxHealth != null && maxHealth.getBaseValue() != b.health()) {
            maxHealth.setBaseValue(b.health());
            if (getHealth() > b.health()) setHealth(b.health());
        }
        if (entityData.get(DATA_SCALE) != b.scale()) entityData.set(DATA_SCALE, b.scale());
        applyLooks(looks);
    }

    /** Mirror the look set onto the entity. */
    private void applyLooks(NpcDef.Looks looks) {
        for (String slot : NpcDef.Looks.SLOTS) {
            EquipmentSlot s = EquipmentSlot.byName(slot);
            ItemStack want = looks.item(slot);
            if (!ItemStack.matches(getItemBySlot(s), want)) setItemSlot(s, want.copy());
            // Reapplied on every pass, so display gear never drops, including items set through
            // preview.
            setDropChance(s, 0f); // equipped display gear never drops
        }
        if (entityData.get(DATA_BABY) != looks.baby()) entityData.set(DATA_BABY, looks.baby());
        if (!entityData.get(DATA_SKIN).equals(looks.skin())) entityData.set(DATA_SKIN, looks.skin());
        // Compared first so the glowing flag is written only on change.
        if (hasGlowingTag() != looks.glowing()) setGlowingTag(looks.glowing());
    }

    /** Natural NPCs are discarded once unwanted or without a nearby player; others
     *  toggle their away state to match their presence conditions. */
    private void checkPresence() {
        // Player search and condition checks need a ServerLevel.
        if (!(level() instanceof ServerLevel level)) return;
        NpcDef def = def();
        if (def == null) return;
        NpcDef.Spawn spawn = def.spawn();
        // With leave() false the location conditions are skipped, but event presence is always
        // required: leave false plus event present gives met true.
        boolean met = (!spawn.leave() || NpcEngine.conditionsMet(level, blockPosition(), spawn))
                && EventEngine.npcPresent(def.id());
        if (natural) {
            // A natural NPC goes when conditions fail, when its definition no longer spawns
            // naturally, or when no player is within 96 blocks.
            if (!met || !spawn.natural() || level.getNearestPlayer(this, 96.0) == null) {
                discard();
            }
            return;
        }
        // Equality means the flag is stale: met with away set clears it, while unmet with away
        // clear sets it and stops pathing.
        if (met == isAway()) {
            entityData.set(DATA_AWAY, !met);
            if (!met) getNavigation().stop();
        }
    }

    // --- ticking & behavior --------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Every 20 ticks, once a second at the normal tick rate; syncing first refreshes wander
        // and mortality before presence is evaluated.
        if (!level().isClientSide && tickCount % 20 == 0) {
            syncFromDef();
            checkPresence();
        }
        // Fixed spot: hold position (still affected by gravity); only wanderers move.
        if (!wander || isAway()) {
            // Runs on both sides; horizontal velocity is zeroed while vertical velocity is kept.
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // These three fields feed getDefaultDimensions, so the hitbox must be recomputed when any
        // of them changes.
        if (DATA_MODEL.equals(key) || DATA_SCALE.equals(key) || DATA_BABY.equals(key)) {
            refreshDimensions();
        }
    }

    /**
     * Hitbox follows the entity being impersonated: a Cobblemon model is sized
     * from the Cobblemon data, a model naming an entity type from that type,
     * times the NPC scale.
     */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dims = super.getDefaultDimensions(pose);
        try {
            ResourceLocation m = model();
            // The "pokemon/" prefix is stripped before lookup, e.g. "ns:pokemon/foo" becomes
            // "ns:foo".
            if (m.getPath().startsWith("pokemon/") && Compat.cobblemon()) {
                EntityDimensions d = CobblemonData.dimensions(m.getNamespace() + ":"
                        + m.getPath().substring("pokemon/".length()));
                if (d != null) dims = d;
            }
            // A model id that is also an entity type id adopts that mob's hitbox.
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(m);
            // Checked after the Cobblemon branch, so a model id that is also a registered entity
            // type overrides the Cobblemon size.
            if (type.isPresent()) dims = type.get().getDimensions();
        } catch (Exception ignored) {
        }
        // Any exception above leaves the default or already-chosen dimensions in place.
        float scale = entityData.get(DATA_SCALE);
        // Include the age scale so baby NPCs also get a baby-sized hitbox.
        scale *= getAgeScale();
        return scale == 1.0f ? dims : dims.scale(scale);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only main-hand interactions count, so one click does not trigger NpcEngine twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            NpcEngine.interact(sp, this);
        }
        // Returned on both sides so the click is consumed even where no ServerPlayer handled it.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // --- client targeting ----------------------------------------------------------------

    /**
     * On the client, an NPC the client hooks report as not visible can't be targeted.
     */
    @Override
    public boolean isPickable() {
        // Client hooks decide visibility per NPC; a hidden NPC cannot be targeted.
        if (level().isClientSide && !Velvevo.clientHooks.npcVisible(this)) return false;
        return super.isPickable();
    }

    // --- death ---------------------------------------------------------------------------

    /**
     * Damage control: damage that bypasses invulnerability always applies;
     * otherwise only mortal NPCs that aren't away can be hurt.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged to bypass invulnerability still kills an immortal or away NPC.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (mortal && !isAway()) return super.hurt(source, amount);
        return false;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only placed NPCs whose definition still resolves are scheduled to respawn; natural ones
        // are not.
        if (!level().isClientSide && !natural) {
            NpcDef def = def();
            if (def != null) NpcEngine.scheduleRespawn(this, def);
        }
    }

    @Override
    protected boolean shouldDropLoot() {
        // No loot on death, matching the zero drop chance on equipment.
        return false;
    }

    // --- immovable & permanent -----------------------------------------------------------

    @Override
    public boolean isPushable() {
        // Together with the empty doPush, the NPC neither gets pushed nor pushes others.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance.
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // --- persistence ---------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Keys carry a prefix to stay apart from vanilla mob keys in the same tag.
        tag.putString("VelvevoNpc", npcId());
        tag.putString("VelvevoModel", entityData.get(DATA_MODEL));
        tag.putBoolean("VelvevoNatural", natural);
        tag.putFloat("VelvevoScale", entityData.get(DATA_SCALE));
        tag.putBoolean("VelvevoBaby", entityData.get(DATA_BABY));
        tag.putString("VelvevoSkin", entityData.get(DATA_SKIN));
        // Home is written only once captured, so a missing key means the next sync captures it
        // anew.
        if (home != null) tag.putLong("VelvevoHome", home.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as an empty id, leaving the NPC without a definition.
        entityData.set(DATA_NPC, tag.getString("VelvevoNpc"));
        if (tag.contains("VelvevoModel")) {
            // Model and scale keep their defaults when absent, while baby, skin and natural fall
            // back to false or empty.
            entityData.set(DATA_MODEL, tag.getString("VelvevoModel"));
        }
        if (tag.contains("VelvevoScale")) {
            entityData.set(DATA_SCALE, tag.getFloat("VelvevoScale"));
        }
        entityData.set(DATA_BABY, tag.getBoolean("VelvevoBaby"));
        entityData.set(DATA_SKIN, tag.getString("VelvevoSkin"));
        natural = tag.getBoolean("VelvevoNatural");
        // BlockPos.of reverses the asLong packing used when saving.
        if (tag.contains("VelvevoHome")) home = BlockPos.of(tag.getLong("VelvevoHome"));
    }
}
