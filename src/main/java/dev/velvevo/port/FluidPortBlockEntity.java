package dev.velvevo.port;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.PortTask;
import dev.velvevo.registry.ModBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Stores fluids for the owner's {@link FluidTask}s. INPUT accepts matching fluid
 * through its handlers; OUTPUT exposes the selected resource as a single tank and
 * pushes it into neighbors at {@link #OUTPUT_PER_TICK} mB per tick.
 */
public class FluidPortBlockEntity extends ResourcePortBlockEntity {
    /** OUTPUT rate in mB per tick. */
    public static final int OUTPUT_PER_TICK = 1000;

    /**
     * The handlers array is filled here. Field initializers have already created it by the time
     * this body runs.
     */
    public FluidPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.FLUID_PORT_BE.get(), pos, state);
        // One handler per face plus one for the null side.
        for (int i = 0; i < handlers.length; i++) {
            // Indices 0-5 follow Direction's 3D data values; index 6 is the null-side handler.
            handlers[i] = new Handler(i < 6 ? Direction.from3DDataValue(i) : null);
        }
    }

    /** The fluid handler for a face, or for the null side. */
    public IFluidHandler handler(@Nullable Direction side) {
        // A null side maps to slot 6, matching the constructor's layout.
        return handlers[side == null ? 6 : side.get3DDataValue()];
    }

    private final Handler[] handlers = new Handler[7];

    @Override
    public Class<? extends PortTask> taskKind() {
        return FluidTask.class;
    }

    @Override
    protected Map<String, Long> bankOf(PlayerProgress p) {
        return p.fluidBank;
    }

    /** Registry id for a fluid — our internal key format. */
    public static String id(Fluid f) {
        return BuiltInRegistries.FLUID.getKey(f).toString();
    }

    /** The fluid for a registry id, or null if unknown/empty. */
    @Nullable
    public static Fluid fluid(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // The containsKey check comes first so an unknown id yields null rather than whatever the
        // registry returns for a missing key.
        if (rl == null || !BuiltInRegistries.FLUID.containsKey(rl)) return null;
        Fluid f = BuiltInRegistries.FLUID.get(rl);
        // The empty fluid is treated the same as unknown, so neither a resource nor an id can name
        // it.
        return f == Fluids.EMPTY ? null : f;
    }

    /** Does a bound entry cover the fluid {@code id} (exact resource or via its tag)? */
    public static boolean fluidMatches(String id, String resource, String tag) {
        Fluid f = fluid(id);
        if (f == null) return false;
        // A non-empty tag takes precedence, and the resource is then ignored. An unparsable tag
        // never matches.
        if (!tag.isEmpty()) {
            ResourceLocation rl = ResourceLocation.tryParse(tag);
            return rl != null && f.is(TagKey.create(Registries.FLUID, rl));
        }
        Fluid want = fluid(resource);
        return want != null && f.isSame(want);
    }

    @Override
    protected boolean matches(String id, String resource, String tag) {
        return fluidMatches(id, resource, tag);
    }

    /** Fill mB into neighboring fluid tanks (never back toward {@code exclude}); returns mB stored. */
    @Override
    protected long pushToNeighbors(String id, long amount, @Nullable Direction exclude, boolean simulate) {
        Fluid f = fluid(id);
        if (f == null || level == null) return 0;
        long sent = 0;
        IFluidHandler.FluidAction action = simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        for (Direction d : Direction.values()) {
            if (d == exclude) continue;
            // Asks each neighbor for its handler on the face that touches this port.
            IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, worldPosition.relative(d), d.getOpposite());
            if (target == null) continue;
            // Offers only the remainder, capped at int, because FluidStack amounts are int. For
            // example, amount 3,000,000,000 with nothing sent yet offers 2,147,483,647.
            sent += target.fill(new FluidStack(f, (int) Math.min(Integer.MAX_VALUE, amount - sent)), action);
            // Stops as soon as the full amount is placed, so later neighbors receive nothing.
            if (sent >= amount) break;
        }
        return sent;
    }

    @Override
    protected long outputPerTick() {
        return OUTPUT_PER_TICK;
    }

    @Override
    public Component resourceName(String id) {
        return PortNames.fluid(id);
    }

    // ---------------- per-face IFluidHandler ----------------

    /**
     * The port's fluid side for one face. Exposes a single tank: on OUTPUT it
     * holds the selected resource and can be drained, on INPUT it accepts
     * matching fluid. mB amounts are capped at int.
     */
    private final class Handler implements IFluidHandler {
        @Nullable
        private final Direction side;

        Handler(@Nullable Direction side) {
            this.side = side;
        }

        private boolean output() {
            return mode() == EnergyPortBlock.Mode.OUTPUT;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // An INPUT port reports an empty tank, so its contents cannot be seen or drained
            // through this handler.
            if (!output()) return FluidStack.EMPTY;
            String id = outputResource();
            Fluid f = fluid(id);
            long n = bankAmount(id);
            // The banked amount is clamped to int. A bank of 5,000,000,000 mB reports
            // 2,147,483,647 here.
            return f == null || n <= 0 ? FluidStack.EMPTY : new FluidStack(f, (int) Math.min(Integer.MAX_VALUE, n));
        }

        @Override
        public int getTankCapacity(int tank) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // This is false on OUTPUT, and on INPUT it is false unless the port accepts that fluid
            // id.
            return !output() && accepts(id(stack.getFluid()));
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || output()) return 0;
            // The face is passed on to accept; on OUTPUT nothing is ever filled.
            return (int) accept(id(resource.getFluid()), resource.getAmount(), action.simulate(), side);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !output()) return FluidStack.EMPTY;
            String id = id(resource.getFluid());
            // Only the currently selected output resource can be drained by type.
            if (!id.equals(outputResource())) return FluidStack.EMPTY;
            long n = withdraw(id, resource.getAmount(), action.simulate());
            return n <= 0 ? FluidStack.EMPTY : resource.copyWithAmount((int) n);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            // A zero or negative request, or an INPUT port, drains nothing.
            if (maxDrain <= 0 || !output()) return FluidStack.EMPTY;
            String id = outputResource();
            Fluid f = fluid(id);
            if (f == null) return FluidStack.EMPTY;
            long n = withdraw(id, maxDrain, action.simulate());
            return n <= 0 ? FluidStack.EMPTY : new FluidStack(f, (int) n);
        }
    }
}
