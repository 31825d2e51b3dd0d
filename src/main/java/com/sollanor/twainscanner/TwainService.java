/*
 * Runs one TWAIN scan for a named device and reports the outcome through a callback. The
 * constructor selects the device and registers itself as listener, or reports STATE_UNAVAILABLE
 * right away when the library or device is missing; acquire starts the scan and tries to bring the
 * scanner window to the front. Scanner events arrive in update, which delivers the image with
 * STATE_SUCCESS, reports STATE_CANCELED when the session finishes with no image, or STATE_FAILURE
 * on an exception. The imageSent flag decides both whether a finished session counts as cancelled
 * and whether the scan window may be closed automatically.
 */
package com.sollanor.twainscanner;

import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.AWTException;
import java.awt.Robot;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;

public class TwainService implements ScannerListener {

    private final Logger logger = Logger.getLogger(this.getClass());

    // TWAIN states constants
    private static final int TWAIN_PRE_SESSION = 1;
    /**
     * Numbers of the TWAIN state machine as returned by metadata.getState(); only
     * TWAIN_SOURCE_ENABLED is compared against.
     */
    private static final int TWAIN_SOURCE_MANAGER_LOADED = 2;
    private static final int TWAIN_SOURCE_MANAGER_OPEN = 3;
    private static final int TWAIN_SOURCE_OPEN = 4;
    private static final int TWAIN_SOURCE_ENABLED = 5;
    private static final int TWAIN_TRANSFER_READY = 6;
    private static final int TWAIN_TRANSFERRING_DATA = 7;

    /**
     * Status strings passed to the callback with the image, which is null for every status but
     * STATE_SUCCESS.
     */
    public static final String STATE_CANCELED = "Canceled";
    public static final String STATE_UNAVAILABLE = "Unavailable";
    public static final String STATE_SUCCESS = "Success";
    public static final String STATE_FAILURE = "Failure";

    private TwainScannerCallback callback;
    private Scanner scanner;
    /**
     * Set once an image has gone to the callback; separates a finished scan from a cancelled one.
     */
    private Boolean imageSent = false;
    private String device;

    public TwainService(String device, TwainScannerCallback callback)
            throws ScannerIOException {
        this.callback = callback;
        this.device = device;

        this.scanner = Scanner.getDevice();

        // On either early return the callback already has STATE_UNAVAILABLE and no listener is
        // registered, so update is never called for this instance.
        if (this.scanner == null) {
            logger.error("Impossible d'initialiser la bibliothèque de gestion des scans");
            this.callback.onScan(null, STATE_UNAVAILABLE);
            return;
        }

        List<String> devices = Arrays.asList(this.scanner.getDeviceNames());

        // Exact string match against the names the library reports.
        if (!devices.contains(device)) {
            logger.warn("Le scanner demandé (" + device
                    + ") n'est pas ou plus disponible sur la machine. "
                    + "Les périphériques suivants ont été détectés "
                    + "" + devices);
            this.callback.onScan(null, STATE_UNAVAILABLE);
            return;
        }

        this.scanner.select(this.device);
        this.scanner.addListener(this);
    }

    /**
     * Triggers the scan process
     *
     * @throws ScannerIOException
     */
    public void acquire() throws ScannerIOException {
        this.scanner.acquire();
        // With wait true the window search makes up to three tries, 500 ms apart, on a separate
        // thread, so acquire returns without waiting for it.
        setFocusOnScanWindow(device, true);
    }

    public void release() {

    }

    /**
     * Part of the {@link ScannerListener} interface, called when the
     * state of the TWAIN process changes
     *
     * @param state {@link ScannerIOMetadata.Type}, the type of state
     * @param metadata {@link ScannerIOMetadata}, the data associated to the state
     */
    @Override
    public void update(ScannerIOMetadata.Type state, ScannerIOMetadata metadata) {
        if (state == ScannerIOMetadata.ACQUIRED) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scanner::update -> Acquired");
            }
            callback.onScan(metadata.getImage(), STATE_SUCCESS);
            // One more immediate focus attempt after the image arrives.
            setFocusOnScanWindow(device, false);
            imageSent = true;
        } else if (state == ScannerIOMetadata.NEGOTIATE) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scanner::update -> Negotiate");
            }
            ScannerDevice scannerDevice = metadata.getDevice();
            
            try {
               
                    // Asks the source for its own dialog and progress bar; a failure is logged and
                    // negotiation goes on.
                    scannerDevice.setShowUserInterface(true);
                    scannerDevice.setShowProgressBar(true);
               
            } catch (Exception e) {
                logger.warn("Erreur lors de la définition des propriétés de l'interface de numérisation", e);
            }
        } else if (state == ScannerIOMetadata.STATECHANGE) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scanner::update -> state change from "
                        + metadata.getLastState() + " to " + metadata.getState()
                        + " (" + metadata.getStateStr() + ")");
            }
            // A finished session with no image delivered is reported as a cancel.
            if (metadata.isFinished() && !imageSent) {
                logger.info("Annulation du scan");
                callback.onScan(null, STATE_CANCELED);
            } else if (metadata.getState() == TWAIN_SOURCE_ENABLED && imageSent && MyEasyLocalServiceConfiguration.getInstance().isAutoCloseScanWindow()) {
                logger.info("Fin du scan et transfert terminé -> fermeture de l'interface de numérisation");
                try {
                    scanner.setCancel(true);
                    scanner.removeListener(this);
                } catch (ScannerIOException e) {
                    logger.error("Erreur lors de l'arrêt de l'interface de numérisation", e);
                }
            }
        } else if (state == ScannerIOMetadata.EXCEPTION) {
            logger.error("Erreur lors du traitement de la numérisation", metadata.getException());
            // Reports failure first, then cancels and unregisters.
            callback.onScan(null, STATE_FAILURE);
            try {
                scanner.setCancel(true);
                scanner.removeListener(this);
            } catch (ScannerIOException e) {
                logger.error("Erreur lors de l'annulation de la numérisation suite à erreur de traitement", e);
            }
        }
    }

    /**
     * The title to find is the lowercased device name with each standalone twain or wia word and
     * its surrounding spaces or dashes removed; for example "Model X - TWAIN" becomes "model x".
     * Titles containing scanner also match.
     */
    public void setFocusOnScanWindow(String device,
            final Boolean wait) {
        final String lookedUpDevice = device.toLowerCase()
                .replaceAll("[\\s\\-]*\\b(?:twain|wia)\\b[\\-\\s]*", "");
        Thread t = new Thread(new Runnable() {
            // Set from the enumeration callback and checked by the retry loop, so a match stops
            // further tries.
            boolean found;

            public void run() {

                logger.info("Tentative de focus sur la fenêtre de scan (titre *"
                        + lookedUpDevice
                        + "* ou *scanner*)");

                final User32 user32 = User32.INSTANCE;

                // Three half-second tries when waiting, a single immediate try otherwise.
                int maxTries = wait ? 3 : 1;

                for (int tries = 0; !found && tries < maxTries; tries++) {
                    if (wait) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    user32.EnumWindows(new WinUser.WNDENUMPROC() {
                        public boolean callback(WinDef.HWND hWnd,
                                Pointer lParam) {

                            // GetWindowText truncates titles to fit the 512-char buffer.
                            char[] windowText = new char[512];
                            user32.GetWindowText(hWnd, windowText, windowText.length);
                            String wText = Native.toString(windowText).toLowerCase();

                            // Untitled windows are skipped; returning true continues the
                            // enumeration.
                            if (wText.isEmpty()) {
                                return true;
                            }
                            // Titles containing scanner are accepted unless they also contain
                            // eclipse ide.
                            if (wText.contains(lookedUpDevice)
                                    || (wText.contains("scanner") && !wText.contains("eclipse ide"))) {
                                try {
                                    Robot r = new Robot();
                                    r.mouseWheel(0);
                                } catch (AWTException e) {
                                    // A Robot failure is only printed and does not stop the focus
                                    // attempt.
                                    e.printStackTrace();
                                }
                                logger.info("La fenêtre "
                                        + wText
                                        + " ressemble à une fenêtre de scan, passage au premier plan");
                                user32.SetForegroundWindow(hWnd);

                                // HWND -1 is HWND_TOPMOST, so the window is placed above others
                                // without being moved or resized.
                                user32.SetWindowPos(hWnd, new WinDef.HWND(
                                        Pointer.createConstant(-1)), 0, 0, 0, 0,
                                        WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE);
                                found = true;

                            }
                            // Returns true even after a match, so enumeration goes on and every
                            // matching window is raised.
                            return true;
                        }
                    }, null);
                }
            }
        });

        // Only starts the thread; the search result is logged and never returned to the caller.
        t.start();
    }

    /**
     * Called upon garbage collection, only logs the collection
     */
    @Override
    protected void finalize() throws Throwable {
        if (logger.isDebugEnabled()) {
            logger.debug("Garbage collection du TwainService");
        }
    }
}
