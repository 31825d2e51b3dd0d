// Stand-in for the signotec Signature Pad API for Java (not served by any registry): listener told of the simulated pad's errors (an unconsumed one goes on to the DisconnectListener).
package de.signotec.stpad.api.events;

public class SigPadAdapter {

    public void errorOccurred(ErrorOccurredEvent event) {
    }
}
