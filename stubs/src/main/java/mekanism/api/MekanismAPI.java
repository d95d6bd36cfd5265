// Stand-in for Mekanism's mekanism.api.MekanismAPI: the chemical registry, filled with the empty chemical and a set of Mekanism's chemicals.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MekanismAPI {
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));
    /**
     * In this stub the registry is filled when the class loads, with the chemicals listed below;
     * Mekanism registers its chemicals through registration events instead.
     */
    public static final Registry<Chemical> CHEMICAL_REGISTRY = new MappedRegistry<>(CHEMICAL_REGISTRY_NAME);
    /** The "no chemical" entry (mekanism:empty); empty stacks hold it. */
    public static final Chemical EMPTY_CHEMICAL = chemical("empty", 0xFFFFFF, true);

    static {
        chemical("hydrogen", 0xFFFFFF, false);
        chemical("oxygen", 0x6CE2FF, false);
        chemical("water_vapor", 0xD0E8FF, false);
        chemical("steam", 0xC2C2C2, false);
        chemical("chlorine", 0xCFE800, false);
        chemical("sulfur_dioxide", 0xA99D90, false);
        chemical("sulfur_trioxide", 0xCE6C6C, false);
        chemical("sulfuric_acid", 0x82802B, false);
        chemical("hydrogen_chloride", 0xA8F1E9, false);
        chemical("hydrofluoric_acid", 0xC6C7BD, false);
        chemical("ethene", 0xEACCF9, false);
        chemical("sodium", 0xE9FEF4, false);
        chemical("brine", 0xFEEF9C, false);
        chemical("lithium", 0xEBA400, false);
        chemical("deuterium", 0xFF3232, false);
        chemical("tritium", 0x64FF70, false);
        chemical("uranium_oxide", 0xE1F573, false);
        chemical("uranium_hexafluoride", 0x809960, false);
        chemical("nuclear_waste", 0x4F412A, false);
        chemical("plutonium", 0x1F919C, false);
        chemical("polonium", 0x1B1B19, false);
        chemical("antimatter", 0xA464B3, false);
    }

    private static Chemical chemical(String path, int tint, boolean empty) {
        return Registry.register(CHEMICAL_REGISTRY, ResourceLocation.fromNamespaceAndPath("mekanism", path),
                new Chemical(tint, empty));
    }
}
