// Stand-in for Wacom's STU SDK for Java (not served by any registry): a simulated 320x200 pad whose own thread,
// from usbConnect on, replays <wacom.stub.dir>/pen.txt ("x y pressure" per line in screen pixels; blank line or
// pressure 0 = pen up) as PenData in tablet units to the handlers.
package com.WacomGSS.STU;

import com.WacomGSS.STU.Protocol.PenData;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.PenFile;

public class Tablet {

    private static final Capability CAPABILITY = new Capability(320, 200, 9600, 6000);
    private static final long START_DELAY_MS = 500;
    private static final long SAMPLE_INTERVAL_MS = 5;

    private final List<ITabletHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile Thread padThread;

    public void addTabletHandler(ITabletHandler handler) {
        handlers.add(handler);
    }

    public synchronized void usbConnect(UsbDevice device) throws STUException {
        if (!present(device)) {
            throw new STUException("device " + device + " is not connected", null);
        }
        final File dir = UsbDevice.dir();
        padThread = new Thread("wacom-stu-pad") {
            @Override
            public void run() {
                replay(dir == null ? null : new File(dir, "pen.txt"));
            }
        };
        padThread.setDaemon(true);
        padThread.start();
    }

    private static boolean present(UsbDevice device) {
        for (UsbDevice d : UsbDevice.getUsbDevices()) {
            if (d.toString().equals(device.toString())) {
                return true;
            }
        }
        return false;
    }

    public synchronized Capability getCapability() throws STUException {
        checkConnected();
        // This stub always returns the same fixed capability, whereas Wacom's SDK reads the
        // capability from the connected pad.
        return CAPABILITY;
    }

    /** Shows an image on the pad's screen: 3 bytes (red, green, blue) a pixel, row after row. */
    public synchronized void writeImage(byte[] rgb) throws STUException {
        // Apart from the connection and size checks, this stub draws nothing and never shows the
        // image, whereas Wacom's SDK sends it to the pad's screen.
        checkConnected();
        if (rgb.length != CAPABILITY.getScreenWidth() * CAPABILITY.getScreenHeight() * 3) {
            throw new STUException("image of " + rgb.length + " bytes does not fit the screen", null);
        }
    }

    /** Ends the pad's thread. */
    public synchronized void disconnect() {
        Thread thread = padThread;
        padThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    private void checkConnected() throws STUException {
        if (padThread == null) {
            throw new STUException("tablet not connected", null);
        }
    }

    private void replay(File penFile) {
        Thread self = Thread.currentThread();
        List<int[]> samples = Collections.emptyList();
        try {
            Thread.sleep(START_DELAY_MS);
            if (penFile != null && penFile.exists()) {
                samples = PenFile.read(penFile);
            }
        } catch (InterruptedException e) {
            return;
        } catch (IOException | IllegalArgumentException e) {
            fail(new STUException(e.getMessage(), e));
            return;
        }
        for (int[] sample : samples) {
            if (padThread != self) {
                return;
            }
            int x = sample[0];
            int y = sample[1];
            int pressure = sample[2];
            PenData penData = new PenData(pressure > 0 ? 1 : 0,
                x * CAPABILITY.getTabletMaxX() / CAPABILITY.getScreenWidth(),
                y * CAPABILITY.getTabletMaxY() / CAPABILITY.getScreenHeight());
            for (ITabletHandler handler : handlers) {
                handler.onPenData(penData);
            }
            try {
                Thread.sleep(SAMPLE_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void fail(STUException e) {
        for (ITabletHandler handler : handlers) {
            handler.onGetReportException(e);
        }
    }
}
