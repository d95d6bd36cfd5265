// Stand-in helper (NeoForge's bucket wrapper): the fluid handler of an empty or filled vanilla bucket.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import org.jetbrains.annotations.Nullable;

public class BucketFluidHandler implements IFluidHandlerItem {
    public static final int BUCKET_VOLUME = 1000;

    private ItemStack container;

    public BucketFluidHandler(ItemStack container) {
        this.container = container;
    }

    /** A handler for an empty bucket or a bucket of some source fluid, else null. */
    @Nullable
    public static BucketFluidHandler of(ItemStack stack) {
        if (stack.isEmpty()) return null;
        return stack.is(Items.BUCKET) || fluidOf(stack.getItem()) != null ? new BucketFluidHandler(stack) : null;
    }

    /** The source fluid whose bucket is this item, or null. */
    @Nullable
    static Fluid fluidOf(Item item) {
        if (item == Items.BUCKET) return null;
        // Finds the fluid by scanning the fluid registry for a source fluid whose bucket is this
        // item; NeoForge's bucket wrapper reads the fluid from the BucketItem itself and can also
        // report milk for a milk bucket.
        for (Fluid f : BuiltInRegistries.FLUID) {
            if (f == Fluids.EMPTY || f.getBucket() != item) continue;
            if (!(f instanceof FlowingFluid ff) || ff.getSource() == f) return f;
        }
        return null;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        Fluid f = fluidOf(container.getItem());
        return f == null ? FluidStack.EMPTY : new FluidStack(f, BUCKET_VOLUME);
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return !stack.isEmpty() && stack.getFluid().getBucket() != Items.AIR;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || !container.is(Items.BUCKET) || resource.getAmount() < BUCKET_VOLUME
                || !isFluidValid(0, resource)) return 0;
        if (action.execute()) container = new ItemStack(resource.getFluid().getBucket());
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidStack in = getFluidInTank(0);
        if (in.isEmpty() || resource.getFluid() != in.getFluid()) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack in = getFluidInTank(0);
        if (container.getCount() != 1 || in.isEmpty() || maxDrain < BUCKET_VOLUME) return FluidStack.EMPTY;
        if (action.execute()) container = new ItemStack(Items.BUCKET);
        return in;
    }
}
