// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: fluid handler of an item stack (its container changes as it fills/drains).
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The stack after the fills/drains done so far (e.g. a bucket becomes a water bucket). */
    ItemStack getContainer();
}
