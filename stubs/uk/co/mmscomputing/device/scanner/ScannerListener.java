// Stand-in for the mmsc TWAIN library uk.co.mmscomputing.device.scanner (not served by any registry):
// receives the events of the simulated scanner, from the scanner's own thread.
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

    void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
