// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.Cancelable: an event a subscriber can cancel.
package com.cobblemon.mod.common.api.events;

public abstract class Cancelable {
    private boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
