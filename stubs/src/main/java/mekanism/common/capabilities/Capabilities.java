// Stand-in for Mekanism's mekanism.common.capabilities.Capabilities: Mekanism's capabilities (here only the chemical handler).
package mekanism.common.capabilities;

import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.resources.ResourceLocation;

public class Capabilities {
    public static final MultiTypeCapability<IChemicalHandler> CHEMICAL =
            new MultiTypeCapability<>(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical_handler"), IChemicalHandler.class);
}
