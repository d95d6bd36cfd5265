// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntity: a block on a rotation network with speed, stress impact and capacity.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class KineticBlockEntity extends SmartBlockEntity {
    /** Stress impact per RPM last reported by {@link #calculateStressApplied()}. */
    protected float lastStressApplied;
    /** Stress capacity per RPM last reported by {@link #calculateAddedStressCapacity()}. */
    protected float lastCapacityProvided;

    private float speed;
    private boolean overStressed;
    @Nullable private KineticNetwork network;
    private boolean attached;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed this block drives the network with (0 unless it is a source). */
    public float getGeneratedSpeed() {
        return 0;
    }

    /** Stress impact per RPM this block puts on its network. */
    public float calculateStressApplied() {
        lastStressApplied = 0;
        return 0;
    }

    /** Stress capacity per RPM this block adds while it generates. */
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = 0;
        return 0;
    }

    /** The network speed, or 0 while the network is over-stressed. */
    public float getSpeed() {
        return overStressed ? 0 : speed;
    }

    /** The network speed even when over-stressed. */
    public float getTheoreticalSpeed() {
        return speed;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    /** This block's network; a block without one gets a network of its own. */
    public KineticNetwork getOrCreateNetwork() {
        if (network == null) KineticNetwork.standalone(this);
        return network;
    }

    /** Set by {@link KineticNetwork} when the connected blocks are (re)joined. */
    public void setNetwork(@Nullable KineticNetwork network, float speed) {
        this.network = network;
        this.speed = speed;
        if (network == null) overStressed = false;
    }

    public void setOverStressed(boolean overStressed) {
        this.overStressed = overStressed;
    }

    /** Adds goggle lines; nothing for a plain kinetic block. */
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    /** On the first server tick the block joins the network of its neighbours. */
    @Override
    public void tick() {
        super.tick();
        if (!attached && level != null && !level.isClientSide) {
            attached = true;
            KineticNetwork.rebuild(level, worldPosition);
        }
    }

    /** Neighbours that stay behind form their networks again without this block. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) KineticNetwork.rebuildAround(level, worldPosition);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (overStressed) tag.putBoolean("Overstressed", true);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        overStressed = tag.getBoolean("Overstressed");
    }
}
