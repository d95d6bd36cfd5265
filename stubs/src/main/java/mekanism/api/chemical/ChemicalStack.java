// Stand-in for Mekanism's mekanism.api.chemical.ChemicalStack: a chemical plus an amount (mB).
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;

public class ChemicalStack {
    public static final ChemicalStack EMPTY =
            new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(MekanismAPI.EMPTY_CHEMICAL), 0);

    private final Holder<Chemical> chemical;
    /**
     * Amount is final in this stub, whereas Mekanism's ChemicalStack can be resized in place with
     * setAmount, grow and shrink.
     */
    private final long amount;

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public Holder<Chemical> getChemicalHolder() {
        return chemical;
    }

    public Chemical getChemical() {
        return chemical.value();
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return amount <= 0 || chemical.value().isEmptyType();
    }

    public boolean is(Holder<Chemical> other) {
        return chemical.value() == other.value();
    }

    public ChemicalStack copyWithAmount(long amount) {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount);
    }

    @Override
    public String toString() {
        return amount + " " + chemical.getRegisteredName();
    }
}
