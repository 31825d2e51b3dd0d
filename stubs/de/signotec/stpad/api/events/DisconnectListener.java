// Stand-in for the signotec Signature Pad API for Java (not served by any registry): listener given to openDevice; receives the pad's errors that no SigPadAdapter consumed.
package de.signotec.stpad.api.events;

import de.signotec.stpad.api.exceptions.SigPadException;

public interface DisconnectListener {

    void disconnect();

    void handleError(SigPadException cause);
}
