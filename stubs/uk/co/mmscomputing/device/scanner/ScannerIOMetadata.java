// Stand-in for the mmsc TWAIN library uk.co.mmscomputing.device.scanner (not served by any registry):
// one event of the simulated scanner (state change, negotiation, acquired page or error).
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

public class ScannerIOMetadata {

    public static final class Type {
        private final String name;

        private Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Type ACQUIRED = new Type("ACQUIRED");
    public static final Type NEGOTIATE = new Type("NEGOTIATE");
    public static final Type STATECHANGE = new Type("STATECHANGE");
    public static final Type EXCEPTION = new Type("EXCEPTION");

    private static final String[] STATE_NAMES = {
        "",
        "Pre-Session",
        "Source Manager Loaded",
        "Source Manager Open",
        "Source Open",
        "Source Enabled",
        "Transfer Ready",
        "Transferring Data"
    };

    private final ScannerDevice device;
    private final int lastState;
    private final int state;
    private final boolean finished;
    private final BufferedImage image;
    private final Exception exception;

    ScannerIOMetadata(ScannerDevice device, int lastState, int state, boolean finished,
            BufferedImage image, Exception exception) {
        this.device = device;
        this.lastState = lastState;
        this.state = state;
        this.finished = finished;
        this.image = image;
        this.exception = exception;
    }

    public BufferedImage getImage() {
        return image;
    }

    public ScannerDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }

    public int getLastState() {
        return lastState;
    }

    public String getStateStr() {
        return STATE_NAMES[state];
    }

    /** True on the last state change of an acquire that ended by a transfer or a cancel. */
    public boolean isFinished() {
        return finished;
    }

    public Exception getException() {
        return exception;
    }
}
