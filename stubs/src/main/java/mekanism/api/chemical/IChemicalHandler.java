// Stand-in for Mekanism's mekanism.api.chemical.IChemicalHandler: tanks of chemicals that can be filled and drained.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, ChemicalStack stack);

    long getChemicalTankCapacity(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    /** @return the part of {@code stack} that did not fit */
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Offers the stack to each tank in turn; returns what is left over. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack rest = stack;
        for (int tank = 0; tank < getChemicalTanks() && !rest.isEmpty(); tank++) {
            rest = insertChemical(tank, rest, action);
        }
        return rest;
    }

    /** Drains up to {@code amount} of the first chemical found, from every tank holding it. */
    default ChemicalStack extractChemical(long amount, Action action) {
        ChemicalStack found = ChemicalStack.EMPTY;
        long got = 0;
        for (int tank = 0; tank < getChemicalTanks() && got < amount; tank++) {
            ChemicalStack in = getChemicalInTank(tank);
            if (in.isEmpty() || !found.isEmpty() && !in.is(found.getChemicalHolder())) continue;
            ChemicalStack taken = extractChemical(tank, amount - got, action);
            if (taken.isEmpty()) continue;
            if (found.isEmpty()) found = taken;
            got += taken.getAmount();
        }
        return found.isEmpty() ? ChemicalStack.EMPTY : found.copyWithAmount(got);
    }
}
