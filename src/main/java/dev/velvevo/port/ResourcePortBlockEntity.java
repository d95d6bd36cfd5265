package dev.velvevo.port;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.energy.EnergyPortBlock.Mode;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.task.PortTask;

import java.util.Map;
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

import org.jetbrains.annotations.Nullable;

/**
 * How a task resource reaches the player - same model for energy, fluids, chemicals and anything
 * added later. Automation feeds the port; the port books the amount against the player's open task.
 *
 * <p>A bound port takes in what its task wants while the task is open, and stops taking once the
 * task no longer waits on it.
 *
 * <p>An unbound port is a transparent tunnel. Anything handed to it is forwarded on to its
 * neighbours. It does not consume or count - only a bound port books progress.
 */
public abstract class ResourcePortBlockEntity extends BlockEntity {
    /**
     * Null means unowned: isOwner lets anyone through, while accept and withdraw refuse everything
     * until an owner is set.
     */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    /** quest/task (or job:npc) key */
    private String boundKey = "";
    /** the task id given at bind time */
    private String boundTask = "";
    /** resource and tag of the bound task at the last poll; replaced on escalate */
    private String boundResource = "";
    private String boundTag = "";
    /** whether feeding the bound task consumes the resource */
    private boolean boundConsume = true;
    /** the open task waits on this port right now; gates feeding, not identity */
    private boolean active;
    /**
     * Amount taken since the last server tick; the next tick folds it into total and books it. It
     * is not saved, so total() adds it on top to show it before the tick runs.
     */
    private long counted;
    /**
     * Amount booked while the owner was offline. The next tick with the owner online hands it on
     * together with counted.
     */
    private long pending;
    private long total;
    /**
     * Amount moved in the current 20-tick window. Every 20 ticks it becomes lastRate, in amount
     * per tick, and starts again at zero.
     */
    private long secondSum;
    private double lastRate;
    /** output: which stocked resource goes out. "" = the first one */
    private String selected = "";
    /** output: feed the neighbours every tick */
    private boolean push = true;

    /** re-entrancy guard: accepting routes through the neighbours, which may reach us again */
    private boolean forwarding;

    protected ResourcePortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract Class<? extends PortTask> taskKind();

    /** this port type's bank in the player's progress */
    protected abstract Map<String, Long> bankOf(PlayerProgress progress);

    /** does this concrete resource satisfy a task of that resource/tag? */
    protected abstract boolean matches(String id, String resource, String tag);

    /** push up to {@code amount} of {@code id} into the neighbours; {@code from} is the side it came in on; returns what went out */
    protected abstract long pushToNeighbors(
            String id, long amount, @Nullable Direction from, boolean simulate);

    /** throughput the output side pushes per tick */
    protected abstract long outputPerTick();

    /** display name of a resource id in this port's namespace */
    public abstract Component resourceName(String id);

    public Mode mode() {
        return getBlockState().getValue(EnergyPortBlock.MODE);
    }

    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        setChanged();
    }

    public boolean isOwner(Player player) {
        // An unowned port counts as owned by every player.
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

    /** carries a task target */
    public boolean bound() {
        return !boundKey.isEmpty();
    }

    /** feeding a bound port empties it and can finish the task */
    public boolean consumes() {
        return bound() && boundConsume;
    }

    public boolean push() {
        return push;
    }

    public long total() {
        return total + counted;
    }

    public double rate() {
        return lastRate;
    }

    /**
     * Bind a task, or unbind with {@code null}.
     */
    public void bind(String key, @Nullable PortTask task) {
        // A null task clears every bound field. Consume falls back to true, and pending and counted
        // are dropped from booking so an amount held for the old target never reaches the new one.
        this.total += counted;
        this.secondSum += counted;
        this.counted = 0;
        this.boundKey = task == null ? "" : key;
        this.boundTask = task == null ? "" : task.id();
        this.boundResource = task == null ? "" : task.resource();
        this.boundTag = task == null ? "" : task.tag();
        this.boundConsume = task == null || task.consume();
        this.active = task != null;
        this.pending = 0;
        setChanged();
        if (level != null) {
            // accepts() may have changed, so neighbours have to query the capability again.
            level.invalidateCapabilities(worldPosition);
        }
    }

    public void select(String id) {
        this.selected = id;
        setChanged();
    }

    public void togglePush() {
        this.push = !push;
        setChanged();
    }

    // ---- bank (the player's stock of this resource type) ----

    public Map<String, Long> bank() {
        if (owner != null && level instanceof ServerLevel sl) {
            return bankOf(QuestEngine.progress(sl.getServer(), owner));
        }
        return Map.of();
    }

    /** the selected resource, else the first stocked one */
    public String outputResource() {
        // A selected id is returned even when it is not in the bank. Its amount then reads 0 and
        // the tick pushes nothing.
        Map<String, Long> bank = bank();
        if (!selected.isEmpty()) {
            return selected;
        }
        // Otherwise this takes the first key in the bank's iteration order.
        return bank.isEmpty() ? "" : bank.keySet().iterator().next();
    }

    public long bankAmount(String id) {
        return id.isEmpty() ? 0 : bank().getOrDefault(id, 0L);
    }

    // ---- forwarder (unbound pass-through) ----

    /** whether this port takes {@code id} right now */
    public boolean accepts(String id) {
        // Only an owned port in INPUT mode takes anything, and never an empty id.
        if (owner == null || mode() != Mode.INPUT || id.isEmpty()) {
            return false;
        }
        // a bound consumer takes exactly what its task wants and nothing else; a passenger takes all
        return consumes() ? active && matches(id, boundResource, boundTag) : true;
    }

    /**
     * Take {@code amount} and return how much was taken. A consumer books it toward its quest. A
     * passenger forwards it on, booking what it forwarded if it matches its bound task.
     */
    public long accept(String id, long amount, boolean simulate, @Nullable Direction from) {
        // The simulate path runs the same checks as the real one but books nothing.
        if (amount <= 0 || !accepts(id)) {
            return 0;
        }
        // a bound port that does not consume still counts what matches its task
        boolean counts = bound() && active && matches(id, boundResource, boundTag);
        if (consumes()) {
            // A consumer takes the whole amount with no limit. It is booked against the quest on
            // the next tick, not here.
            if (!simulate) {
                this.counted += amount;
            }
            return amount;
        }
        long sent = forward(id, amount, simulate, from);
        if (!simulate && counts) {
            this.counted += sent;
        }
        return sent;
    }

    private long forward(String id, long amount, boolean simulate, @Nullable Direction from) {
        // If a neighbour routes the amount back into this port, the nested call returns 0 and ends
        // the loop. A port with no level has nowhere to forward to.
        if (forwarding || level == null) {
            return 0;
        }
        forwarding = true;
        try {
            return pushToNeighbors(id, amount, from, simulate);
        } finally {
            forwarding = false;
        }
    }

    public long withdraw(String id, long max, boolean simulate) {
        // Only an owned port in OUTPUT mode gives anything out. The amount is capped at the bank,
        // so a withdraw can never drive the bank below zero.
        if (mode() != Mode.OUTPUT || owner == null || id.isEmpty() || max <= 0) {
            return 0;
        }
        if (!(level instanceof ServerLevel sl)) {
            return 0;
        }
        PlayerProgress progress = QuestEngine.progress(sl.getServer(), owner);
        Map<String, Long> bank = bankOf(progress);
        long n = Math.min(max, bank.getOrDefault(id, 0L));
        if (!simulate && n > 0) {
            // A negative addTo that reaches zero removes the bank entry altogether.
            PlayerProgress.addTo(bank, id, -n);
            QuestEngine.markDirty(sl.getServer(), owner);
            // Output adds to total and the rate but never to counted, so it is never booked toward
            // the quest.
            this.secondSum += n;
            this.total += n;
            setChanged();
        }
        return n;
    }

    /**
     * Each tick runs in this order: push the bank out, book what came in, then once a second
     * update the rate and check the task again.
     */
    public static void serverTick(
            Level level, BlockPos pos, BlockState state, ResourcePortBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        ServerPlayer player =
                be.owner == null ? null : sl.getServer().getPlayerList().getPlayer(be.owner);

        // output: push the bank into the cables - and never double that into the quest
        if (be.mode() == Mode.OUTPUT && be.owner != null && be.push && !be.forwarding) {
            String id = be.outputResource();
            // The push is capped by throughput and by stock. For example, with 1000 per tick and
            // 600 banked, 600 goes out.
            long budget = Math.min(be.outputPerTick(), be.bankAmount(id));
            if (budget > 0) {
                be.forwarding = true;
                try {
                    // The push is real, not simulated, and only the amount the neighbours took is
                    // then withdrawn. The flag is cleared before withdraw and again in finally, so
                    // an exception cannot leave it raised.
                    long n = be.pushToNeighbors(id, budget, null, false);
                    be.forwarding = false;
                    if (n > 0) {
                        be.withdraw(id, n, false);
                    }
                } finally {
                    be.forwarding = false;
                }
            }
        }

        // input: count + apply toward the quest (pending holds what arrived while the owner was offline)
        if (be.counted > 0 || be.pending > 0) {
            // total and the rate grow even while the owner is offline. Only the quest booking
            // waits, in pending.
            be.total += be.counted;
            be.secondSum += be.counted;
            if (player != null) {
                QuestEngine.onPortAmount(
                        player, be.boundKey, be.boundTask, be.counted + be.pending, be.taskKind());
                be.pending = 0;
            } else {
                be.pending += be.counted;
            }
            be.counted = 0;
            be.setChanged();
        }

        // The rate is the average per tick over the last 20 ticks. For example, 4000 moved in that
        // window gives 200.0.
        if (level.getGameTime() % 20 == 0) {
            be.lastRate = be.secondSum / 20.0;
            be.secondSum = 0;
            if (player != null && be.bound()) {
                // This only runs while the owner is online, so active stays as last seen
                // otherwise.
                PortTask task = QuestEngine.portTarget(player, be.boundKey, be.boundTask,
                        be.taskKind());
                boolean was = be.active;
                // A null task means the task no longer waits on this port, so a consumer stops
                // accepting.
                be.active = task != null;
                // escalation swaps the task in place: pick up the new resource for the model gate
                if (task != null) {
                    be.boundConsume = task.consume();
                    be.boundResource = task.resource();
                    be.boundTag = task.tag();
                }
                // Neighbours are only told to query the capability again when active actually
                // changed.
                if (was != be.active) {
                    level.invalidateCapabilities(pos);
                }
            }
        }
    }

    // ---- display ----

    public Component status() {
        String rate = PortFormat.mb(lastRate) + "/t";
        if (mode() == Mode.OUTPUT) {
            String id = outputResource();
            if (id.isEmpty()) {
                return Component.translatable("velvevo.port.status.output_empty", ownerName);
            }
            return Component.translatable("velvevo.port.status.output", resourceName(id),
                    PortFormat.mb(bankAmount(id)), rate, ownerName);
        }
        if (!bound()) {
            return Component.translatable("velvevo.port.status.unbound", ownerName);
        }
        return active
                ? Component.translatable("velvevo.port.status.input", rate, PortFormat.mb(total()),
                        ownerName)
                : Component.translatable("velvevo.port.status.input_done", rate,
                        PortFormat.mb(total()), ownerName);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        tag.putString("BoundKey", boundKey);
        tag.putString("BoundTask", boundTask);
        tag.putString("BoundResource", boundResource);
        tag.putString("BoundTag", boundTag);
        tag.putBoolean("BoundConsume", boundConsume);
        tag.putBoolean("Active", active);
        tag.putLong("Pending", pending);
        tag.putLong("Total", total);
        tag.putString("Selected", selected);
        tag.putBoolean("Push", push);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.ownerName = tag.getString("OwnerName");
        this.boundKey = tag.getString("BoundKey");
        this.boundTask = tag.getString("BoundTask");
        this.boundResource = tag.getString("BoundResource");
        this.boundTag = tag.getString("BoundTag");
        // A missing key loads as true, matching the field's default. counted, secondSum and
        // lastRate are not saved, so the rate reads 0 until the first full second after loading.
        this.boundConsume = !tag.contains("BoundConsume") || tag.getBoolean("BoundConsume");
        this.active = tag.getBoolean("Active");
        this.pending = tag.getLong("Pending");
        this.total = tag.getLong("Total");
        this.selected = tag.getString("Selected");
        this.push = !tag.contains("Push") || tag.getBoolean("Push");
    }
}
