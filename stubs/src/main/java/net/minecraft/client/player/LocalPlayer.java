// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's player. In the single-process host it mirrors the server player ("source"): inventory, abilities, effects, equipment, item in use and permissions read through; position is copied each client tick.
package net.minecraft.client.player;

import java.util.Collection;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    @Nullable private Player source;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // ---- host side ----

    /** Host: the server player this client player mirrors. */
    public void setSource(@Nullable Player source) {
        this.source = source;
        syncFromSource();
    }

    @Nullable
    public Player source() {
        return source;
    }

    /** Host (and Minecraft.tick): copies position, rotation and experience from the source. */
    public void syncFromSource() {
        if (source == null) return;
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
        setPos(source.getX(), source.getY(), source.getZ());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        setYHeadRot(source.getYHeadRot());
        setShiftKeyDown(source.isShiftKeyDown());
        experienceLevel = source.experienceLevel;
        totalExperience = source.totalExperience;
        experienceProgress = source.experienceProgress;
        setHealth(source.getHealth());
    }

    // ---- read-through to the server player ----

    @Override
    public Inventory getInventory() {
        return source != null ? source.getInventory() : super.getInventory();
    }

    @Override
    public Abilities getAbilities() {
        return source != null ? source.getAbilities() : super.getAbilities();
    }

    @Override
    public boolean isCreative() {
        return source != null ? source.isCreative() : super.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return source != null ? source.isSpectator() : super.isSpectator();
    }

    @Override
    public boolean hasPermissions(int level) {
        return source != null ? source.hasPermissions(level) : super.hasPermissions(level);
    }

    @Override
    public boolean canUseGameMasterBlocks() {
        return source != null ? source.canUseGameMasterBlocks() : super.canUseGameMasterBlocks();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return source != null ? source.getItemBySlot(slot) : super.getItemBySlot(slot);
    }

    @Override
    public boolean isUsingItem() {
        return source != null ? source.isUsingItem() : super.isUsingItem();
    }

    @Override
    public ItemStack getUseItem() {
        return source != null ? source.getUseItem() : super.getUseItem();
    }

    @Override
    public Collection<MobEffectInstance> getActiveEffects() {
        return source != null ? source.getActiveEffects() : super.getActiveEffects();
    }

    @Override
    public boolean hasEffect(Holder<MobEffect> effect) {
        return source != null ? source.hasEffect(effect) : super.hasEffect(effect);
    }

    @Override
    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return source != null ? source.getEffect(effect) : super.getEffect(effect);
    }

    // ---- client behaviour ----

    /** Block reach: 4.5, or 5 in creative. */
    public double blockInteractionRange() {
        return isCreative() ? 5.0 : 4.5;
    }

    /** Entity reach: 3, or 5 in creative. */
    public double entityInteractionRange() {
        return isCreative() ? 5.0 : 3.0;
    }

    /** The block (or fluid, when asked) hit along the view ray within {@code distance}. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** The default (wide Steve) skin. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(DefaultPlayerSkin.getDefaultTexture(), null, null, null, PlayerSkin.Model.WIDE, false);
    }

    /** Chat lines go to the chat HUD, action-bar text to the overlay (both print to stdout). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    /** Closes the open menu on the server side too, then the screen. */
    @Override
    public void closeContainer() {
        if (source != null) source.closeContainer();
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
