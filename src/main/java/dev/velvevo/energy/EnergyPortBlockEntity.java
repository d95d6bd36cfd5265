/*
 * Backs an energy-port block with seven IEnergyStorage views, one per face plus one without a
 * side, which all route to shared receive and extract logic. In INPUT mode, energy for a consuming
 * bound task is only counted; otherwise it is forwarded to neighbours, and the forwarded amount is
 * counted when a binding is active. In OUTPUT mode, FE comes out of the owner's energyBank in
 * PlayerProgress, either pulled by neighbours or pushed by serverTick. Each tick serverTick books
 * counted input through QuestEngine.onEnergy, or into pending when the owner is offline. Every 20
 * game ticks it recomputes the rate and rechecks the binding.
 */
package dev.velvevo.energy;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Energy-Port: ein IEnergyStorage pro Seite.
 * - INPUT + gebunden an einen consume-Task: nimmt Energie entgegen, gutgeschrieben wird in FE (1:1).
 * - INPUT sonst: Energie fliesst zu den benachbarten Speichern weiter.
 * - OUTPUT: gibt den FE-Bestand des Besitzers nach aussen ab.
 * Nur der Besitzer gilt als Owner (siehe isOwner).
 */
public class EnergyPortBlockEntity extends BlockEntity {
    /** Maximale Ausgabe pro Tick in FE. */
    public static final int OUTPUT_PER_TICK = 100_000;

    /**
     * Null means unowned: any player passes isOwner, receive accepts nothing, and bank reads 0.
     */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    private String boundKey = "";
    private String boundTask = "";
    /**
     * Refreshed from the bound task once a second while the owner is online.
     */
    private boolean boundConsume = true;
    private boolean active;           // Task-Target existiert gerade noch
    private long counted;             // eingegangene INPUT-Energie, wird jeden Tick verbucht
    private long pending;             // wartet auf Gutschrift (wenn Owner offline)
    private long total;               // Gesamtsumme fuer die GUI-Anzeige
    /**
     * FE moved since the last rate sample. 40 000 FE over 20 ticks gives a lastRate of 2000 FE/t.
     */
    private long secondSum;
    private double lastRate;
    /**
     * Set while forward runs, so a neighbour that pushes energy back into this port gets 0 instead
     * of starting endless recursion.
     */
    private boolean forwarding;       // Re-Entrancy-Guard fuer die INPUT-Durchleitung

    /** Ein Cap pro Seite (die Herkunftsseite wird beim Durchleiten ausgelassen), Index 6 = ohne Seite. */
    private final Port[] ports = new Port[7];

    /**
     * Slots 0 to 5 follow Direction.from3DDataValue, so storage(side) finds the matching Port
     * through get3DDataValue. Slot 6 has a null side, so forward skips no face for it.
     */
    public EnergyPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ENERGY_PORT_BE.get(), pos, state);
        for (int i = 0; i < 7; i++) {
            ports[i] = new Port(i < 6 ? Direction.from3DDataValue(i) : null);
        }
    }

    public IEnergyStorage storage(@Nullable Direction side) {
        return ports[side == null ? 6 : side.get3DDataValue()];
    }

    public EnergyPortBlock.Mode mode() {
        return getBlockState().getValue(EnergyPortBlock.MODE);
    }

    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        setChanged();
    }

    /**
     * An unowned port counts every player as its owner.
     */
    public boolean isOwner(Player player) {
        return owner == null || owner.equals(player.getUUID());
    }

    public String ownerName() {
        return ownerName;
    }

    public String boundKey() {
        return boundKey;
    }

    public String boundTask() {
        return boundTask;
    }

    public boolean bound() {
        return !boundKey.isEmpty();
    }

    public boolean consumes() {
        return bound() && boundConsume;
    }

    /**
     * Adds counted input not yet booked this tick, so the GUI also shows the newest energy.
     */
    public long total() {
        return total + counted;
    }

    public double rate() {
        return lastRate;
    }

    /**
     * Folds counted into total and secondSum first, so energy received under the old binding is
     * never credited to the new one on the next tick.
     */
    public void bind(String key, String taskId, boolean consume) {
        this.total += counted;
        this.secondSum += counted;
        this.counted = 0;
        this.boundKey = key;
        this.boundTask = taskId;
        this.boundConsume = consume;
        // An empty key unbinds the port and marks it inactive. Counted energy stays in the totals
        // but, like pending credit, is not booked for the new binding.
        this.active = !key.isEmpty();
        this.pending = 0;
        setChanged();
        // Seiten-Caps wechseln ihr Verhalten (Energie-Input ↔ Durchleitung) — Nachbarn muessen neu fragen.
        if (level != null) level.invalidateCapabilities(worldPosition);
    }

    // ---- IEnergyStorage-Dispatch (pro Seite) ----

    private int receive(int max, boolean simulate, @Nullable Direction from) {
        // Ports without an owner and ports in OUTPUT mode refuse all energy.
        if (max <= 0 || owner == null) return 0;
        if (mode() != EnergyPortBlock.Mode.INPUT) return 0; // OUTPUT nimmt nichts an

        if (consumes()) {
            // gebundener consume-Task verzehrt die Energie selbst
            if (!active) return 0;
            // A consuming binding accepts the full offer with no capacity limit. The amount is
            // buffered in counted until serverTick books it.
            if (!simulate) counted += max;
            return max;
        }
        // kein consume-Task → Energie fliesst weiter zu den Nachbarn
        int sent = forward(max, simulate, from);
        // Only energy that actually reached neighbours counts toward a non-consuming binding.
        if (!simulate && bound() && active) counted += sent; // report-Task: nur Durchgeleitetes zaehlt
        return sent;
    }

    /** Durchleitung an die benachbarten Speicher, ausser zur Herkunftsseite. */
    private int forward(int max, boolean simulate, @Nullable Direction from) {
        if (forwarding || level == null) return 0;
        forwarding = true;
        int sent = 0;
        try {
            for (Direction d : Direction.values()) {
                // Skips the face the energy came from, so it is not passed straight back. For a
                // sideless call (from null) every face is tried.
                if (d == from) continue;
                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                        worldPosition.relative(d), d.getOpposite());
                if (target == null || !target.canReceive()) continue;
                // Each neighbour is offered only what is still unsent. With max 1000, if the first
                // takes 600, the next is offered 400.
                sent += target.receiveEnergy(max - sent, simulate);
                if (sent >= max) break;
            }
        } finally {
            forwarding = false;
        }
        return sent;
    }

    private long bank() {
        // Reads 0 on the client or without an owner, so OUTPUT then has nothing to give.
        if (owner == null || !(level instanceof ServerLevel sl)) return 0;
        return QuestEngine.progress(sl.getServer(), owner).energyBank;
    }

    private void withdraw(long fe) {
        if (owner == null || fe <= 0 || !(level instanceof ServerLevel sl)) return;
        PlayerProgress progress = QuestEngine.progress(sl.getServer(), owner);
        // Clamped so the bank never goes below zero.
        progress.energyBank = Math.max(0, progress.energyBank - fe);
        QuestEngine.markDirty(sl.getServer(), owner);
    }

    private int extract(int max, boolean simulate) {
        if (mode() != EnergyPortBlock.Mode.OUTPUT) return 0;
        // Each call is limited by the request, OUTPUT_PER_TICK and the bank. A request of 250 000
        // against a 40 000 bank yields 40 000. The result is at most 100 000, so the int cast is
        // exact.
        int n = (int) Math.min(Math.min(max, OUTPUT_PER_TICK), bank());
        if (!simulate && n > 0) {
            withdraw(n);
            secondSum += n;
            total += n; // sofort gezaehlt, kommt direkt aus dem Bestand
        }
        return n;
    }

    // ---- Herzschlag: Output-Push nach aussen ----

    public static void serverTick(Level level, BlockPos pos, BlockState state, EnergyPortBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // Null when the owner is offline; this decides below whether input is credited now or
        // parked in pending.
        ServerPlayer player = be.owner == null ? null : sl.getServer().getPlayerList().getPlayer(be.owner);

        if (be.mode() == EnergyPortBlock.Mode.OUTPUT && be.owner != null) {
            // Pushes at most OUTPUT_PER_TICK, or the whole bank if smaller, across all faces in
            // Direction order.
            long budget = Math.min(OUTPUT_PER_TICK, be.bank());
            for (Direction d : Direction.values()) {
                if (budget <= 0) break;
                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                        pos.relative(d), d.getOpposite());
                if (target == null || !target.canReceive()) continue;
                int sent = target.receiveEnergy((int) Math.min(budget, Integer.MAX_VALUE), false);
                if (sent > 0) {
                    // Only what the neighbour accepted is withdrawn and counted.
                    be.withdraw(sent);
                    budget -= sent;
                    be.secondSum += sent;
                    be.total += sent;
                }
            }
        }

        // gepufferte INPUT-Energie verbuchen: Owner online → sofort gutschreiben (inkl. pending),
        // sonst in pending vormerken.
        if (be.counted > 0 || be.pending > 0) {
            // total is updated even while offline, so the display grows before the quest credit
            // arrives.
            be.total += be.counted;
            be.secondSum += be.counted;
            if (player != null) {
                // Sends counted and pending together, then clears pending, so parked energy is
                // credited exactly once.
                QuestEngine.onEnergy(player, be.boundKey, be.boundTask, be.counted + be.pending);
                be.pending = 0;
            } else {
                be.pending += be.counted;
            }
            be.counted = 0;
            be.setChanged();
        }

        // lastRate is the average FE per tick over the previous 20 ticks.
        if (level.getGameTime() % 20 == 0) {
            be.lastRate = be.secondSum / 20.0;
            be.secondSum = 0;
            if (player != null && be.bound()) {
                EnergyTask task = QuestEngine.energyTarget(player, be.boundKey, be.boundTask);
                // A vanished task turns active off. A consuming port then refuses energy, and
                // status shows the done text.
                be.active = task != null;
                if (task != null) be.boundConsume = task.consume();
            }
        }
    }

    // ---- GUI / HUD ----

    public Component status() {
        String rate = EnergyFormat.number(lastRate) + " FE/t";
        if (mode() == EnergyPortBlock.Mode.OUTPUT) {
            // OUTPUT shows the owner's current bank rather than total.
            return Component.translatable("velvevo.energy.status.output", rate, EnergyFormat.fe(bank()), ownerName);
        }
        if (!bound()) return Component.translatable("velvevo.energy.status.unbound", ownerName);
        return Component.translatable(active ? "velvevo.energy.status.input" : "velvevo.energy.status.input_done",
                rate, EnergyFormat.fe(total), ownerName);
    }

    // ---- Persistenz ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Owner is written only when set; loadAdditional reads its absence back as null.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putString("BoundKey", boundKey);
        tag.putString("BoundTask", boundTask);
        tag.putBoolean("BoundConsume", boundConsume);
        tag.putBoolean("Active", active);
        tag.putLong("Pending", pending);
        tag.putLong("Total", total);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        boundKey = tag.getString("BoundKey");
        boundTask = tag.getString("BoundTask");
        // A missing BoundConsume key defaults to true, matching the field's default.
        boundConsume = !tag.contains("BoundConsume") || tag.getBoolean("BoundConsume");
        // Only binding, pending and total are stored. counted, secondSum and lastRate start from
        // zero after loading.
        active = tag.getBoolean("Active");
        pending = tag.getLong("Pending");
        total = tag.getLong("Total");
    }

    /** Seiten-spezifischer Energie-Zugang; side null = Zugriff ohne Seite. */
    private final class Port implements IEnergyStorage {
        @Nullable
        private final Direction side;

        Port(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int max, boolean simulate) {
            // Passes this face as the origin, so forward does not send the energy back out the
            // same side.
            return EnergyPortBlockEntity.this.receive(max, simulate, side);
        }

        @Override
        public int extractEnergy(int max, boolean simulate) {
            return EnergyPortBlockEntity.this.extract(max, simulate);
        }

        @Override
        public int getEnergyStored() {
            // Reports the bank, capped at Integer.MAX_VALUE, only in OUTPUT mode; INPUT always
            // reports empty.
            return mode() == EnergyPortBlock.Mode.OUTPUT ? (int) Math.min(Integer.MAX_VALUE, bank()) : 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canExtract() {
            return mode() == EnergyPortBlock.Mode.OUTPUT;
        }

        @Override
        public boolean canReceive() {
            return mode() == EnergyPortBlock.Mode.INPUT;
        }
    }
}
