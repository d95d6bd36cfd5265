// Stand-in for Mekanism's mekanism.common.util.ChemicalUtil.
package mekanism.common.util;

public class ChemicalUtil {
}
