// Stand-in for Wacom's STU SDK for Java (not served by any registry): the checked exception of the simulated STU pad.
package com.WacomGSS.STU;

public class STUException extends Exception {

    private static final long serialVersionUID = 1L;

    public STUException(String message, Throwable cause) {
        super(message, cause);
    }
}
