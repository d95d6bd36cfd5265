// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: profile, inventory, abilities, XP, menus, cooldowns.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    /** The part of the persistent data that the host copies onto the new player at respawn. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int containerCounter;
    @Nullable private byte[] lastMenuData;
    private Component menuTitle = Component.empty();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0f);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public String getScoreboardName() { return gameProfile.getName(); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    /**
     * Reads the instabuild ability, whereas the game's players answer this from their game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }

    /**
     * Always false here; in the game this is abstract and answered from the game mode.
     */
    @Override
    public boolean isSpectator() { return false; }

    /** Sneaking skips the clicked block's own use and goes straight to the item. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public boolean canUseGameMasterBlocks() { return abilities.instabuild && getPermissionLevel() >= 2; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    /** Prints on the server side; client players show it. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // --- equipment -----------------------------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    /** Drops the stack as an item entity in front of the player. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no throw velocity, while the game sends it
        // forward along the look direction or in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    // --- menus ---------------------------------------------------------------------------

    /** Opens the menu and makes it the current containerMenu; empty when the provider gives none. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    /**
     * NeoForge's variant with extra data for the client menu: the writer fills a buffer that is kept as
     * {@link #getLastMenuData()} (the host's client builds its menu copy from it), then the menu opens.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider,
                                java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        OptionalInt id = openMenu(provider);
        lastMenuData = id.isPresent() ? bytes : null;
        return id;
    }

    /** The extra menu data of the last {@link #openMenu(MenuProvider, java.util.function.Consumer)}, or null. */
    @Nullable
    public byte[] getLastMenuData() { return lastMenuData; }

    /** The title of the menu opened last (its provider's display name), which the game sends with the open-screen packet. */
    public Component getMenuTitle() { return menuTitle; }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // --- experience ----------------------------------------------------------------------

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0f) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0f + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0f;
            }
        }
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Landing exactly on level 0 also clears progress and total here, whereas the game resets
        // them only when the sum drops below zero and also posts NeoForge XP events.
        if (experienceLevel == 0) {
            experienceProgress = 0.0f;
            totalExperience = 0;
        }
    }

    // --- combat --------------------------------------------------------------------------

    /** Attacks the target with the attack-damage attribute; posts AttackEntityEvent first. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        // Deals only the raw attack-damage attribute, with none of the attack-strength scaling,
        // critical hits, enchantment bonus, knockback or sweep that the game's attack applies.
        target.hurt(damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Right-clicks an entity: posts PlayerInteractEvent.EntityInteract (cancel = its result), then Entity.interact. */
    public net.minecraft.world.InteractionResult interactOn(Entity target, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        // Only the target's own interact runs here; the game then falls back to using the held
        // item on a living target when that result does not consume the action.
        return target.interact(this, hand);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes only the inventory, selected slot, XP and abilities, whereas the game also stores
        // score, ender chest items and other player state.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        abilities.loadSaveData(tag);
    }
}
