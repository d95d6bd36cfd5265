// Stand-in for Mekanism's mekanism.common.tier.ChemicalTankTier.
package mekanism.common.tier;

public class ChemicalTankTier {
}
