// Stand-in for Mekanism's mekanism.api.chemical.ChemicalStack.
package mekanism.api.chemical;

public class ChemicalStack {
}
