// Stand-in for the signotec Signature Pad API for Java (not served by any registry): an error reported by the simulated pad's thread.
package de.signotec.stpad.api.events;

import de.signotec.stpad.api.exceptions.SigPadException;

public class ErrorOccurredEvent {

    public final SigPadException cause;
    private boolean consumed;

    public ErrorOccurredEvent(SigPadException cause) {
        this.cause = cause;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
