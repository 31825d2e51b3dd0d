// Stand-in for the mmsc TWAIN library uk.co.mmscomputing.device.scanner (not served by any registry):
// the checked error of the simulated scanner.
package uk.co.mmscomputing.device.scanner;

public class ScannerIOException extends Exception {

    public ScannerIOException(String message) {
        super(message);
    }
}
