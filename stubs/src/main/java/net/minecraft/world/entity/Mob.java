// Stand-in for Minecraft's net.minecraft.world.entity.Mob: goals, navigation, equipment with drop chances, persistence.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;
    private boolean baby;
    private float speed;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() { return navigation; }

    /** Movement speed per tick used by navigation. */
    public float getSpeed() {
        // Falls back to the movement speed attribute when no speed was set; Minecraft's getSpeed
        // returns the stored field only.
        return speed > 0 ? speed : (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public void setSpeed(float speed) { this.speed = speed; }

    /**
     * Always false here; Minecraft reports whether the entity is touching water.
     */
    public boolean isInWater() { return false; }

    @Override
    public void aiStep() {
        super.aiStep();
        // The server runs the mob's goals, then walks the path they chose.
        if (!level().isClientSide) {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
    }

    // --- equipment -----------------------------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // The whole stack drops unchanged; Minecraft may damage a dropped item whose chance is
            // not above 1.
            if (!stack.isEmpty() && getRandom().nextFloat() < getEquipmentDropChance(slot)) {
                level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // --- state ---------------------------------------------------------------------------

    @Override
    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) {
        this.baby = baby;
        refreshDimensions();
    }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean removeWhenFarAway(double distance) { return true; }

    public boolean canBeLeashed() { return true; }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        CompoundTag eq = new CompoundTag();
        // Equipment and drop chances are saved keyed by slot name; Minecraft writes ArmorItems and
        // HandItems lists with matching drop-chance lists.
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet())
            if (!e.getValue().isEmpty()) eq.put(e.getKey().getName(), e.getValue().save(registryAccess()));
        tag.put("Equipment", eq);
        CompoundTag drops = new CompoundTag();
        dropChances.forEach((s, c) -> drops.putFloat(s.getName(), c));
        tag.put("DropChances", drops);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        CompoundTag eq = tag.getCompound("Equipment");
        CompoundTag drops = tag.getCompound("DropChances");
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (eq.contains(s.getName()))
                equipment.put(s, ItemStack.parseOptional(registryAccess(), eq.getCompound(s.getName())));
            if (drops.contains(s.getName())) dropChances.put(s, drops.getFloat(s.getName()));
        }
    }
}
