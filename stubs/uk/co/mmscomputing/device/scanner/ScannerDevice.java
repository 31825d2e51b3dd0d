// Stand-in for the mmsc TWAIN library uk.co.mmscomputing.device.scanner (not served by any registry):
// the simulated scanner's settings that a listener may set during NEGOTIATE.
package uk.co.mmscomputing.device.scanner;

public class ScannerDevice {

    // Recorded only: the simulated scanner has no window or progress bar to show.
    private volatile boolean showUserInterface;
    private volatile boolean showProgressBar;

    ScannerDevice() {
    }

    public void setShowUserInterface(boolean show) {
        this.showUserInterface = show;
    }

    public void setShowProgressBar(boolean show) {
        this.showProgressBar = show;
    }
}
