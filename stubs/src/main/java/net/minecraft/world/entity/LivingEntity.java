// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, attributes, effects, equipment, item use, death.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    @Nullable private DamageSource lastDamageSource;
    @Nullable private LivingEntity lastHurtByMob;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // --- attributes & health -------------------------------------------------------------

    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (getHealth() > 0) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean isBaby() { return false; }

    public float getAgeScale() { return isBaby() ? 0.5f : 1.0f; }

    public float getScale() { return getAgeScale(); }

    // --- damage & death ------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is subtracted as given: no armour, effect reduction or invulnerability ticks as
        // in Minecraft, and only LivingDeathEvent is posted.
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        hurtTime = 10;
        setHealth(getHealth() - Math.max(0, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Called once when health reaches zero; posts LivingDeathEvent (cancelling keeps the entity alive). */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
        if (source.getEntity() instanceof net.minecraft.server.level.ServerPlayer killer && killer != this)
            killer.awardKillScore(this, source);
        // Only equipment can drop; Minecraft also drops the loot table and experience.
        if (!level().isClientSide && shouldDropLoot()) dropEquipment();
        // Non-players are removed at once here, while Minecraft keeps the body until the death
        // animation ends, counted by deathTime.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    protected boolean shouldDropLoot() { return true; }

    protected void dropEquipment() {
    }

    @Nullable
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // The 3-block allowance is fixed; Minecraft reads it from the safe fall distance attribute
        // and reduces damage further, for example with jump boost.
        int dmg = (int) Math.ceil((distance - 3.0f) * multiplier);
        if (dmg <= 0) return false;
        hurt(source, dmg);
        return true;
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    protected void doPush(Entity entity) {
    }

    @Override
    public boolean isPushable() { return isAlive(); }

    // --- effects -------------------------------------------------------------------------

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /**
     * No Applicable or Added effect event is posted and no immunity is checked here, unlike
     * NeoForge's LivingEntity.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // --- equipment -----------------------------------------------------------------------

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract Iterable<ItemStack> getArmorSlots();

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The slot a stack would be worn in: an armour item's slot, otherwise the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    /** Posts LivingEquipmentChangeEvent for every slot whose stack changed since the last check. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (!ItemStack.matches(now, before)) {
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
            }
        }
    }

    public void swing(InteractionHand hand) {
        // Only the flag is set; Minecraft also records the hand and restarts the swing timer.
        swinging = true;
    }

    // --- item use ------------------------------------------------------------------------

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    /** Starts using the stack in the hand; posts LivingEntityUseItemEvent.Start (cancel = no use). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = stack.getUseDuration(this);
        // A duration a listener changes on the event is not read back here, whereas NeoForge
        // starts using the item with that duration.
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, duration)).isCanceled()) return;
        useItem = stack;
        useItemRemaining = duration;
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    protected void completeUsingItem() {
        InteractionHand hand = getUsedItemHand();
        ItemStack result = useItem.finishUsingItem(level(), this);
        stopUsingItem();
        if (result != getItemInHand(hand)) setItemInHand(hand, result);
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
            stopUsingItem();
            return;
        }
        // No Tick or Finish use-item event is posted in this stub, unlike NeoForge.
        if (--useItemRemaining <= 0) completeUsingItem();
    }

    // --- misc ----------------------------------------------------------------------------

    public boolean hasLineOfSight(Entity entity) {
        // Only the level and a 128-block distance are checked; Minecraft also traces a ray and
        // returns false when blocks stand in the way.
        return entity.level() == level() && distanceToSqr(entity) < 128 * 128;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
        tickEffects();
        updateUsingItem();
        if (!level().isClientSide) detectEquipmentUpdates();
        aiStep();
    }

    public void aiStep() {
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putShort("HurtTime", (short) hurtTime);
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
        CompoundTag base = new CompoundTag();
        // Attributes are saved as a compound of base values keyed by id; Minecraft writes a list
        // that also holds modifiers.
        for (AttributeInstance a : attributes.getSyncableAttributes())
            a.getAttribute().unwrapKey().ifPresent(k -> base.putDouble(k.location().toString(), a.getBaseValue()));
        tag.put("attributes", base);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag base = tag.getCompound("attributes");
        for (AttributeInstance a : attributes.getSyncableAttributes())
            a.getAttribute().unwrapKey().ifPresent(k -> {
                if (base.contains(k.location().toString())) a.setBaseValue(base.getDouble(k.location().toString()));
            });
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        activeEffects.clear();
        ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
            if (e != null) activeEffects.put(e.getEffect(), e);
        }
    }
}
