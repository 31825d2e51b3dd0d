// Stand-in for the signotec Signature Pad API for Java (not served by any registry): lists the pads named in <signotec.stub.dir>/pads.txt and ends the pads' threads on finalizeApi.
package de.signotec.stpad.api;

import de.signotec.stpad.api.exceptions.SigPadException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance, locked on itself, holds an initialized flag and the open pads;
 * getSignatureDevices throws until initializeApi succeeds, pads register through opened and
 * closed, and finalizeApi stops them and clears the flag.
 */
public final class SigPadFacade {

    private static final SigPadFacade INSTANCE = new SigPadFacade();

    private final List<SigPadApi> openPads = new ArrayList<>();
    private boolean initialized;

    private SigPadFacade() {
    }

    public static SigPadFacade getInstance() {
        return INSTANCE;
    }

    /** The folder of the simulation files, or null when the property is not set. */
    static File dir() {
        String dir = System.getProperty("signotec.stub.dir");
        return dir == null ? null : new File(dir);
    }

    public synchronized void initializeApi() throws SigPadException {
        File dir = dir();
        if (dir != null && !dir.isDirectory()) {
            throw new SigPadException("signotec.stub.dir is not a folder: " + dir, null);
        }
        initialized = true;
    }

    public synchronized void finalizeApi() throws SigPadException {
        for (SigPadApi pad : openPads) {
            pad.stop();
        }
        openPads.clear();
        initialized = false;
    }

    public synchronized SigPadDevice[] getSignatureDevices() throws SigPadException {
        if (!initialized) {
            throw new SigPadException("API not initialized", null);
        }
        List<SigPadDevice> devices = new ArrayList<>();
        File file = dir() == null ? null : new File(dir(), "pads.txt");
        if (file != null && file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        devices.add(new SigPadDevice(line.trim()));
                    }
                }
            } catch (IOException e) {
                throw new SigPadException("cannot read " + file, e);
            }
        }
        return devices.toArray(new SigPadDevice[0]);
    }

    synchronized void opened(SigPadApi pad) {
        openPads.add(pad);
    }

    synchronized void closed(SigPadApi pad) {
        openPads.remove(pad);
    }
}
