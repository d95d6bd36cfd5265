// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: client hooks of a fluid type (tint).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
    /** Untinted (white). */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};
    /** Vanilla water's default tint. */
    IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
        @Override
        public int getTintColor() {
            return 0xFF3F76E4;
        }
    };

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER ? WATER : DEFAULT;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
