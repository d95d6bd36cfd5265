// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidUtil.
package net.neoforged.neoforge.fluids;

public class FluidUtil {
}
