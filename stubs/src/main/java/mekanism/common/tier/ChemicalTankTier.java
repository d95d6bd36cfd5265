// Stand-in for Mekanism's mekanism.common.tier.ChemicalTankTier: chemical tank tiers (only the one the mod names).
package mekanism.common.tier;

public enum ChemicalTankTier {
    BASIC
}
