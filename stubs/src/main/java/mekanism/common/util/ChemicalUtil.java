// Stand-in for Mekanism's mekanism.common.util.ChemicalUtil: tank item helpers. No Mekanism tank items exist here, so a full tank is always EMPTY.
package mekanism.common.util;

import mekanism.api.chemical.Chemical;
import mekanism.common.tier.ChemicalTankTier;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class ChemicalUtil {
    public static ItemStack getFullChemicalTank(ChemicalTankTier tier, Holder<Chemical> chemical) {
        return ItemStack.EMPTY;
    }
}
