// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: the standard energy, fluid and item capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.BucketFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Item capabilities here are answered by a fixed built-in function, and RegisterCapabilitiesEvent
 * in this stub has no item registration; NeoForge lets mods register item providers through that
 * event.
 */
public final class Capabilities {
    private Capabilities() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoforge", path);
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                BlockCapability.createSided(id("energy"), IEnergyStorage.class);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler"), IFluidHandler.class);
        /** Vanilla buckets (empty or holding a source fluid) have it. */
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM =
                ItemCapability.createVoid(id("fluid_handler"), BucketFluidHandler::of);
    }

    public static final class ItemHandler {
        /** No stand-in item provides an item handler. */
        public static final ItemCapability<IItemHandler, Void> ITEM =
                ItemCapability.createVoid(id("item_handler"), null);
    }
}
