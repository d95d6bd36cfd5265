// Stand-in for Mekanism's mekanism.api.chemical.IChemicalHandler.
package mekanism.api.chemical;

public interface IChemicalHandler {
}
