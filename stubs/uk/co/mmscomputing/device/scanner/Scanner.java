// Stand-in for the mmsc TWAIN library uk.co.mmscomputing.device.scanner (not served by any registry):
// a TWAIN scanner simulated from the folder named by the system property twain.stub.dir
// (one sub-folder per device; its first file by name is the page it scans).
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class Scanner {

    /** System property naming the folder that holds the simulated devices. */
    public static final String DIR_PROPERTY = "twain.stub.dir";

    private final List<ScannerListener> listeners = new CopyOnWriteArrayList<ScannerListener>();
    private final ScannerDevice device = new ScannerDevice();
    private volatile String selected;
    private volatile boolean cancel;

    private Scanner() {
    }

    /** A new connection to the TWAIN source manager, with its own listeners and selection. */
    public static Scanner getDevice() {
        return new Scanner();
    }

    /** The names of the sub-folders of the twain.stub.dir folder, sorted; none when the property is unset. */
    public String[] getDeviceNames() throws ScannerIOException {
        String dirName = System.getProperty(DIR_PROPERTY);
        if (dirName == null) {
            return new String[0];
        }
        File[] files = new File(dirName).listFiles();
        if (files == null) {
            throw new ScannerIOException("Scanner folder " + dirName + " (" + DIR_PROPERTY + ") is not readable");
        }
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            if (f.isDirectory()) {
                names.add(f.getName());
            }
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    public void select(String name) {
        this.selected = name;
    }

    public void addListener(ScannerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScannerListener listener) {
        listeners.remove(listener);
    }

    /** Asks the running acquire to stop before its transfer (it then ends as cancelled). */
    public void setCancel(boolean cancel) throws ScannerIOException {
        this.cancel = cancel;
    }

    /**
     * Starts scanning one page of the selected device. The events come from a thread of the
     * scanner's own, which starts sending once the calling thread has begun to wait.
     */
    public void acquire() {
        cancel = false;
        Thread thread = new Thread(new Acquisition(selected, Thread.currentThread()), "twain-stub-acquire");
        thread.setDaemon(true);
        thread.start();
    }

    private class Acquisition implements Runnable {
        private final String name;
        private final Thread caller;
        private int state = 1;

        Acquisition(String name, Thread caller) {
            this.name = name;
            this.caller = caller;
        }

        public void run() {
            waitForCaller();
            boolean failed = false;
            try {
                moveTo(2, false);
                moveTo(3, false);
                File folder = openSource();
                moveTo(4, false);
                fire(ScannerIOMetadata.NEGOTIATE, new ScannerIOMetadata(device, 4, 4, false, null, null));
                if (!cancel) {
                    moveTo(5, false);
                }
                if (!cancel) {
                    moveTo(6, false);
                }
                if (!cancel) {
                    moveTo(7, false);
                    BufferedImage image = readPage(folder);
                    fire(ScannerIOMetadata.ACQUIRED, new ScannerIOMetadata(device, 7, 7, false, image, null));
                }
            } catch (ScannerIOException e) {
                failed = true;
                fire(ScannerIOMetadata.EXCEPTION, new ScannerIOMetadata(device, state, state, false, null, e));
            }
            // Back down to state 1. After an EXCEPTION (which already ends the acquire for the
            // listener) the last change is not marked finished.
            while (state > 1) {
                int next = state - 1;
                moveTo(next, !failed && next == 1);
            }
        }

        private void waitForCaller() {
            while (caller.isAlive() && caller.getState() != Thread.State.WAITING
                    && caller.getState() != Thread.State.TIMED_WAITING) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private File openSource() throws ScannerIOException {
            String dirName = System.getProperty(DIR_PROPERTY);
            if (name == null || dirName == null || !new File(dirName, name).isDirectory()) {
                throw new ScannerIOException("Scanner " + name + " not found in " + DIR_PROPERTY + "=" + dirName);
            }
            return new File(dirName, name);
        }

        private BufferedImage readPage(File folder) throws ScannerIOException {
            File[] files = folder.listFiles();
            File page = null;
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    if (f.isFile()) {
                        page = f;
                        break;
                    }
                }
            }
            if (page == null) {
                throw new ScannerIOException("No page in scanner " + name + " (" + folder + " holds no file)");
            }
            BufferedImage image;
            try {
                image = ImageIO.read(page);
            } catch (IOException e) {
                throw new ScannerIOException("Cannot read page " + page + ": " + e.getMessage());
            }
            if (image == null) {
                throw new ScannerIOException("Page " + page + " is not an image ImageIO can read");
            }
            return image;
        }

        private void moveTo(int next, boolean finished) {
            int last = state;
            state = next;
            fire(ScannerIOMetadata.STATECHANGE, new ScannerIOMetadata(device, last, next, finished, null, null));
        }

        private void fire(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
            for (ScannerListener listener : listeners) {
                try {
                    listener.update(type, metadata);
                } catch (RuntimeException e) {
                    // A failing listener must not stop the events that end the acquire.
                    e.printStackTrace();
                }
            }
        }
    }
}
