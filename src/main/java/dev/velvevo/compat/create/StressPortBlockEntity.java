package dev.velvevo.compat.create;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.task.StressTask;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Stress Port on Create's kinetic network.
 *
 * <p><b>INPUT (default):</b> bound to an {@code su} (stress) quest task. While the quest is
 * active it adds the task's SU to the Create stress network as consumption (if the task
 * consumes). The player's stress counter advances each second the shaft turns at &ge; the task's
 * {@code rpm} threshold without over-stress.
 *
 * <p><b>OUTPUT:</b> the player's stress-bank is converted into a spinning shaft at a
 * configurable SU &times; RPM draw, debited per second the shaft turns. When the bank runs dry the
 * shaft stops.
 */
public class StressPortBlockEntity extends GeneratingKineticBlockEntity {

    /** Output RPM presets. */
    public static final int[] OUTPUT_RPMS = {16, 32, 64, 128, 256};

    // Owner
    @Nullable private UUID owner;
    /**
     * A null owner makes isOwner accept every player until setOwner is called.
     */
    private String ownerName = "";

    // Input binding
    private String boundKey = "";
    private String boundTask = "";
    private long boundSU;
    private int boundRpm;
    /**
     * Defaults to true, matching the default that read() applies when the flag is absent.
     */
    private boolean boundConsume = true;
    private boolean active;

    // Output settings
    private long outputSU = 256;
    /**
     * These defaults stay in effect when saved data lacks OutputSU or OutputRpm.
     */
    private int outputRpm = 64;

    private boolean running;        // output: production enabled (draining the bank)
    private long bankShown;         // cached bank for the status line
    private boolean counting;       // input: stress is currently being counted
    private boolean generating;     // output: shaft is currently turning (Create source)
    /**
     * Incremented once per counted or debited second.
     */
    private long countedTotal;

    public StressPortBlockEntity(BlockPos pos, BlockState state) {
        super(CreateCompat.STRESS_PORT_BE.get(), pos, state);
    }

    /**
     * The mode lives in the block state, so switching it means replacing the state and then
     * calling refreshKinetics.
     */
    public boolean output() {
        return this.getBlockState().getValue(StressPortBlock.MODE) == EnergyPortBlock.Mode.OUTPUT;
    }

    // ---- ownership ----

    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        this.setChanged();
    }

    public boolean isOwner(Player player) {
        return this.owner == null || this.owner.equals(player.getUUID());
    }

    public String ownerName() {
        return ownerName;
    }

    // ---- accessors ----

    public String boundKey() { return boundKey; }
    public String boundTask() { return boundTask; }
    public long outputSU() { return outputSU; }
    public int outputRpm() { return outputRpm; }
    public boolean running() { return running; }
    public long countedTotal() { return countedTotal; }

    /**
     * Stopping drops generation at once. Starting does not spin the shaft yet; tickOutput starts
     * it on its next one-second pass if the bank covers outputSU.
     */
    public void setRunning(boolean run) {
        this.running = run;
        if (!run && this.generating) {
            this.generating = false;
        }
        // Starting/stopping the output changes the source, so the Create network is told immediately.
        refreshKinetics();
    }

    // ---- configuration (server) ----

    public void bind(String key, String task, @Nullable StressTask t) {
        this.boundKey = key;
        this.boundTask = task;
        // Unbinding (null task) leaves SU 0, RPM 0, consume true and the port inactive.
        this.boundSU = t == null ? 0 : t.su();
        this.boundRpm = t == null ? 0 : t.rpm();
        this.boundConsume = t == null || t.consume();
        this.active = t != null;
        // Push the new stress demand to the Create network right away.
        refreshKinetics();
    }

    public void setOutput(long su, int rpm) {
        // SU is clamped to 1..1,000,000 and RPM to 1..256. For example, setOutput(0, 500) gives 1
        // SU at 256 RPM.
        this.outputSU = Mth.clamp(su, 1L, 1_000_000L);
        this.outputRpm = Mth.clamp(rpm, 1, 256);
        // A changed draw/speed must re-push the generated speed and stress to the network.
        refreshKinetics();
    }

    /**
     * Push the current source/stress values into the Create network and resync. Call this whenever
     * the stress demand or the generated source changes <em>outside</em> of {@link #tick()} — e.g.
     * switching mode, changing the binding, changing SU/RPM, or starting/stopping the Output.
     * Server side only.
     */
    public void refreshKinetics() {
        // The network state is owned by the server. Clients only receive it through sendData.
        if (level == null || level.isClientSide) {
            return;
        }
        updateGeneratedRotation();
        if (hasNetwork()) {
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        }
        this.setChanged();
        this.sendData();
    }

    // ---- Create kinetic hooks ----

    @Override
    public float getGeneratedSpeed() {
        // Output drives the shaft at outputRpm while generating.
        return output() && generating ? outputRpm : 0;
    }

    /**
     * Create multiplies capacity by speed. For example, 256 SU at 64 RPM gives 4 per RPM, which at
     * 64 RPM equals 256 SU. Zero whenever the port is not generating.
     */
    @Override
    public float calculateAddedStressCapacity() {
        // Output acts as a source whose capacity is SU divided by rated speed, only while generating.
        float cap = output() && generating ? (float) outputSU / Math.max(1, outputRpm) : 0;
        this.lastCapacityProvided = cap;
        return cap;
    }

    /**
     * Impact is boundSU divided by speed, so impact × speed equals the task's SU. For example, 512
     * SU at 32 RPM gives 16. When stationary the divisor is 1, so impact equals boundSU.
     */
    @Override
    public float calculateStressApplied() {
        // Only a consuming Input applies stress; Output is a source.
        float impact = 0;
        if (!output() && this.active && this.boundConsume && this.boundSU > 0) {
            impact = this.boundSU / Math.max(1f, Math.abs(getTheoreticalSpeed()));
        }
        this.lastStressApplied = impact;
        return impact;
    }

    // ---- runtime ----

    @Override
    public void tick() {
        // super.tick() runs Create's kinetic update every tick. Only the quest logic below is
        // throttled.
        super.tick();
        if (this.level == null || !(this.level instanceof ServerLevel sl)) {
            return;
        }
        // The quest logic runs once per 20 ticks, so every count or debit stands for one second.
        if (this.level.getGameTime() % 20 != 0) {
            return;
        }
        // Null when the owner is offline. Output still drains the bank by UUID, but Input neither
        // refreshes the binding nor credits progress.
        ServerPlayer player = this.owner == null ? null : sl.getServer().getPlayerList().getPlayer(this.owner);

        if (output()) {
            tickOutput(sl);
        } else {
            tickInput(player);
        }
        this.setChanged();
        this.sendData();
    }

    private void tickOutput(ServerLevel sl) {
        if (this.owner == null) return;
        PlayerProgress progress = QuestEngine.progress(sl.getServer(), this.owner);
        this.bankShown = progress.stressBank;

        // The bank must cover a full second of outputSU. Any remainder below that stops the shaft.
        boolean can = running && progress.stressBank >= outputSU;
        // A debit happens only if the shaft was already turning since the previous pass. The
        // second in which generation starts is therefore not charged.
        if (can && generating) {
            progress.stressBank = Math.max(0, progress.stressBank - outputSU);
            this.bankShown = progress.stressBank;
            this.countedTotal++;
            QuestEngine.markDirty(sl.getServer(), this.owner);
        }
        // updateGeneratedRotation is called only on a start/stop transition.
        if (can != generating) {
            this.generating = can;
            updateGeneratedRotation();
        }
    }

    private void tickInput(@Nullable ServerPlayer player) {
        // Clears any generation left over from Output mode after switching to Input.
        if (this.generating) {
            this.generating = false;
            updateGeneratedRotation();
        }
        if (player != null && !this.boundKey.isEmpty()) {
            QuestEngine.StressTarget target =
                    QuestEngine.stressTarget(player, this.boundKey, this.boundTask);
            // Refresh the binding from the quest and re-push the demand to the Create network.
            boolean was = this.active;
            long su = this.boundSU;
            boolean consume = this.boundConsume;
            // A null target (quest finished or unavailable) deactivates the port but keeps the
            // last SU/RPM values.
            this.active = target != null;
            if (target != null) {
                this.boundSU = target.task().su();
                this.boundRpm = target.task().rpm();
                this.boundConsume = target.task().consume();
            }
            // The condition is true whenever a network exists, so demand is re-pushed every second
            // while the port is attached.
            if ((was != this.active || su != this.boundSU || consume != this.boundConsume || hasNetwork())
                    && hasNetwork()) {
                getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
            }
        }

        // Either rotation direction counts.
        float rpm = Math.abs(getSpeed());
        // Over-stress blocks counting. Without consumption the network itself must carry at least
        // the task's SU.
        boolean enough = this.boundConsume || networkStress() >= this.boundSU;
        // rpm > 0 is required even when the task's RPM threshold is 0.
        this.counting = this.active && rpm > 0 && rpm >= this.boundRpm && !isOverStressed() && enough;
        // counting is still set while the owner is offline, so the status line reflects it, but
        // progress is credited only to an online player.
        if (this.counting && player != null) {
            QuestEngine.onStress(player, this.boundKey, this.boundTask);
            this.countedTotal++;
        }
    }

    /** Total stress demanded by the local Create network (0 without a network or on failure). */
    private float networkStress() {
        if (!hasNetwork()) {
            return 0;
        }
        // Any failure reads as 0. For a non-consuming task, that shows as pass_low and blocks
        // counting.
        try {
            return getOrCreateNetwork().calculateStress();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The order of checks decides which message wins. Over-stress is reported before a low
     * network, which is reported before too slow.
     */
    public Component status() {
        String rpm = String.format(Locale.ROOT, "%.0f", Math.abs(getSpeed()));
        if (output()) {
            if (!running) {
                return Component.translatable("velvevo.stress.status.stopped");
            } else if (!generating) {
                return Component.translatable("velvevo.stress.status.bank_empty", outputSU)
                        .withStyle(ChatFormatting.GOLD);
            } else {
                // Seconds left is the bank divided by outputSU. For example, a bank of 10,000 at
                // 256 SU gives 39 s.
                long secs = outputSU <= 0 ? 0 : bankShown / outputSU;
                return Component.translatable("velvevo.stress.status.output", outputSU, outputRpm,
                        StressTask.time(secs)).withStyle(ChatFormatting.GREEN);
            }
        }
        if (boundKey.isEmpty()) {
            return Component.translatable("velvevo.stress.status.unbound", ownerName);
        } else if (!active) {
            return Component.translatable("velvevo.stress.status.done");
        } else if (isOverStressed()) {
            return Component.translatable("velvevo.stress.status.overstressed", boundSU)
                    .withStyle(ChatFormatting.RED);
        } else if (!boundConsume && networkStress() < boundSU) {
            return Component.translatable("velvevo.stress.status.pass_low",
                    String.format(Locale.ROOT, "%.0f", networkStress()), boundSU)
                    .withStyle(ChatFormatting.GOLD);
        } else if (!counting) {
            return Component.translatable("velvevo.stress.status.too_slow", boundSU, rpm, boundRpm)
                    .withStyle(ChatFormatting.GOLD);
        } else {
            return Component.translatable(boundConsume ? "velvevo.stress.status.running" : "velvevo.stress.status.passing", boundSU, rpm)
                    .withStyle(ChatFormatting.GREEN);
        }
    }

    // ---- goggles + persistence ----

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.literal("    ").append(status()));
        // Returning true makes the goggle tooltip appear.
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        tag.putString("OwnerName", this.ownerName);
        tag.putString("BoundKey", this.boundKey);
        tag.putString("BoundTask", this.boundTask);
        tag.putLong("BoundSU", this.boundSU);
        tag.putInt("BoundRpm", this.boundRpm);
        tag.putBoolean("BoundConsume", this.boundConsume);
        tag.putBoolean("Active", this.active);
        tag.putLong("OutputSU", this.outputSU);
        tag.putInt("OutputRpm", this.outputRpm);
        // Runtime flags and the cached bank are written too, so the client's status() matches the
        // server's after sendData.
        tag.putBoolean("Generating", this.generating);
        tag.putBoolean("Running", this.running);
        tag.putBoolean("Counting", this.counting);
        tag.putLong("Bank", this.bankShown);
        tag.putLong("CountedTotal", this.countedTotal);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing Owner tag restores a null owner, which lets any player configure the port.
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.ownerName = tag.getString("OwnerName");
        this.boundKey = tag.getString("BoundKey");
        this.boundTask = tag.getString("BoundTask");
        this.boundSU = tag.getLong("BoundSU");
        this.boundRpm = tag.getInt("BoundRpm");
        // Default true when the flag is missing.
        this.boundConsume = !tag.contains("BoundConsume") || tag.getBoolean("BoundConsume");
        this.active = tag.getBoolean("Active");
        if (tag.contains("OutputSU")) {
            this.outputSU = tag.getLong("OutputSU");
        }
        if (tag.contains("OutputRpm")) {
            this.outputRpm = tag.getInt("OutputRpm");
        }
        this.generating = tag.getBoolean("Generating");
        this.running = tag.getBoolean("Running");
        this.counting = tag.getBoolean("Counting");
        this.bankShown = tag.getLong("Bank");
        this.countedTotal = tag.getLong("CountedTotal");
    }
}
