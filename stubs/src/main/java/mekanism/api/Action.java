// Stand-in for Mekanism's mekanism.api.Action: whether a transfer really happens or is only simulated.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public static Action get(boolean execute) {
        return execute ? EXECUTE : SIMULATE;
    }

    public boolean execute() {
        return this == EXECUTE;
    }

    public boolean simulate() {
        return this == SIMULATE;
    }
}
