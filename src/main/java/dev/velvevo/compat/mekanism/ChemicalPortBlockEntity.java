/*
 * Connects the shared resource-port model to Mekanism chemicals. Its bank is
 * PlayerProgress.chemicalBank, its task kind is ChemicalTask, and resource matching goes to
 * MekanismCompat. Seven handlers are built once in the constructor, one for each face plus an
 * unsided one. Each handler forwards inserts to accept in input mode and extracts to withdraw in
 * output mode, so pipes see the same banks that clicks use. pushToNeighbors spreads output over
 * adjacent chemical handlers, up to OUTPUT_PER_TICK as reported by outputPerTick.
 */
package dev.velvevo.compat.mekanism;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.port.PortNames;
import dev.velvevo.port.ResourcePortBlockEntity;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.task.ChemicalTask;
import dev.velvevo.quest.task.PortTask;

import java.util.Map;

import mekanism.api.Action;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The chemical endpoint. Same model as the energy port, for Mekanism chemicals. */
public class ChemicalPortBlockEntity extends ResourcePortBlockEntity {

    /** Output pushed to neighbours each tick (mB). */
    public static final long OUTPUT_PER_TICK = 8_000L;

    /** One handler per face plus the unsided one (index 6), built once. */
    private final Handler[] handlers = new Handler[7];

    public ChemicalPortBlockEntity(BlockPos pos, BlockState state) {
        super(MekanismCompat.CHEMICAL_PORT_BE.get(), pos, state);
        // Indices 0 to 5 follow Direction's 3D data values, and index 6 has a null side, so
        // handler(null) always finds an entry. The stored side is passed on to accept.
        for (int i = 0; i < 7; i++) {
            handlers[i] = new Handler(i < 6 ? Direction.from3DDataValue(i) : null);
        }
    }

    /** Exposed chemical handler: in input mode it accepts chemicals of active resources; in
     *  output mode the stored output is extractable. */
    public IChemicalHandler handler(@Nullable Direction side) {
        return handlers[side == null ? 6 : side.get3DDataValue()];
    }

    /**
     * The id is the chemical's registry key location as a string. A holder with no key yields an
     * empty string.
     */
    public static String id(ChemicalStack stack) {
        return stack.getChemicalHolder().unwrapKey()
                .map(k -> k.location().toString()).orElse("");
    }

    @Override
    public Class<? extends PortTask> taskKind() {
        return ChemicalTask.class;
    }

    @Override
    protected Map<String, Long> bankOf(PlayerProgress progress) {
        return progress.chemicalBank;
    }

    @Override
    protected boolean matches(String id, String resource, String tag) {
        return MekanismCompat.matches(id, resource, tag);
    }

    @Override
    protected long pushToNeighbors(String id, long amount, @Nullable Direction from, boolean simulate) {
        // The method pushes nothing and returns 0 when the id resolves to no chemical or the level
        // is not set.
        Holder<Chemical> holder = MekanismCompat.holder(id);
        if (holder == null || level == null) {
            return 0;
        }
        long sent = 0;
        // Maps the simulate flag to Mekanism's Action, which is EXECUTE when simulate is false.
        Action action = Action.get(!simulate);
        for (Direction dir : Direction.values()) {
            // The face the amount arrived from is skipped, so output is not pushed straight back
            // to its source.
            if (dir == from) {
                continue;
            }
            IChemicalHandler target = level.getCapability(Capabilities.CHEMICAL.block(),
                    worldPosition.relative(dir), dir.getOpposite());
            if (target == null) {
                continue;
            }
            // Each neighbour is offered only what is still unplaced. For example, with amount
            // 8000, if the first neighbour leaves 3000 then sent is 5000 and the next is offered
            // 3000.
            long want = amount - sent;
            ChemicalStack rest = target.insertChemical(new ChemicalStack(holder, want), action);
            sent += want - rest.getAmount();
            if (sent >= amount) {
                break;
            }
        }
        return sent;
    }

    @Override
    protected long outputPerTick() {
        return OUTPUT_PER_TICK;
    }

    @Override
    public Component resourceName(String id) {
        return PortNames.chemical(id);
    }

    /** Exposes the port's banks to pipes. */
    private final class Handler implements IChemicalHandler {

        @Nullable
        private final Direction side;

        Handler(@Nullable Direction side) {
            this.side = side;
        }

        private boolean output() {
            return mode() == EnergyPortBlock.Mode.OUTPUT;
        }

        @Override
        public int getChemicalTanks() {
            // There is a single virtual tank, and every method below ignores the tank index.
            return 1;
        }

        @Override
        public ChemicalStack getChemicalInTank(int tank) {
            // In input mode the tank reads as empty, so pipes find nothing to pull.
            if (!output()) {
                return ChemicalStack.EMPTY;
            }
            String id = outputResource();
            Holder<Chemical> h = MekanismCompat.holder(id);
            long n = bankAmount(id);
            return h == null || n <= 0 ? ChemicalStack.EMPTY : new ChemicalStack(h, n);
        }

        @Override
        public void setChemicalInTank(int tank, ChemicalStack stack) {
            // Not settable from outside.
        }

        @Override
        public long getChemicalTankCapacity(int tank) {
            return Long.MAX_VALUE;
        }

        @Override
        public boolean isValid(int tank, ChemicalStack stack) {
            // Validity depends on the mode and the port's accepts check, not on the tank.
            return !output() && accepts(id(stack));
        }

        @Override
        public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
            // Returning the whole stack means nothing was taken, which is the case in output mode
            // and for empty input.
            if (stack.isEmpty() || output()) {
                return stack;
            }
            long n = accept(id(stack), stack.getAmount(), action.simulate(), side);
            // The return value is the remainder. For example, if 1000 is offered and accept takes
            // 600, a stack of 400 comes back.
            return n <= 0 ? stack : stack.copyWithAmount(stack.getAmount() - n);
        }

        @Override
        public ChemicalStack extractChemical(int tank, long amount, Action action) {
            if (amount <= 0 || !output()) {
                return ChemicalStack.EMPTY;
            }
            String id = outputResource();
            Holder<Chemical> h = MekanismCompat.holder(id);
            if (h == null) {
                return ChemicalStack.EMPTY;
            }
            // A simulated extract goes through withdraw in simulate mode, so the bank changes only
            // on EXECUTE.
            long n = withdraw(id, amount, action.simulate());
            return n <= 0 ? ChemicalStack.EMPTY : new ChemicalStack(h, n);
        }
    }
}
