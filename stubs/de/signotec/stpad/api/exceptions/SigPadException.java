// Stand-in for the signotec Signature Pad API for Java (not served by any registry): the checked exception of the simulated pad.
package de.signotec.stpad.api.exceptions;

public class SigPadException extends Exception {

    private static final long serialVersionUID = 1L;

    public SigPadException(String message, Throwable cause) {
        super(message, cause);
    }
}
