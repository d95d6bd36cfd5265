// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack.
package net.neoforged.neoforge.fluids;

public class FluidStack {
}
