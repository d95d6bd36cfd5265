// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack; players in reach pick it up, it despawns after 5 minutes.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setOldPosAndRot();
        this.item = stack;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public int getAge() { return age; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    public void setNoPickUpDelay() { this.pickupDelay = 0; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setThrower(Entity entity) { this.thrower = entity.getUUID(); }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public void tick() {
        // No gravity, motion or merging with nearby stacks happens here, unlike Minecraft.
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) pickupDelay--;
        // Unlike Minecraft, an age of -32768 does not make the item last forever, and a pickup
        // delay of 32767 still counts down.
        if (++age >= LIFETIME && !level().isClientSide) {
            discard();
            return;
        }
        if (pickupDelay == 0 && !level().isClientSide) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> e instanceof Player)) {
                playerTouch((Player) e);
                if (isRemoved()) break;
            }
        }
    }

    /** Moves as much of the stack as fits into the player's inventory. */
    public void playerTouch(Player player) {
        // Minecraft also refuses pickup by anyone but a set target player and awards stats and a
        // pickup animation.
        if (pickupDelay > 0 || player.isSpectator()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        item = tag.contains("Item") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
