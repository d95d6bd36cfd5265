// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: a store of energy (FE) that can receive and give.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Returns the energy that was (or, simulated, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Returns the energy that was (or, simulated, would be) extracted. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
