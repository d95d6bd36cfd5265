// Stand-in for Mekanism's mekanism.api.chemical.Chemical.
package mekanism.api.chemical;

public class Chemical {
}
