// Stand-in for the signotec Signature Pad API for Java (not served by any registry): a simulated 320x160 pad whose
// own thread replays <signotec.stub.dir>/pen.txt ("x y pressure" per line, display pixels; blank line or pressure 0 = pen up).
package de.signotec.stpad.api;

import de.signotec.stpad.api.events.DisconnectListener;
import de.signotec.stpad.api.events.ErrorOccurredEvent;
import de.signotec.stpad.api.events.HotspotListener;
import de.signotec.stpad.api.events.SigPadAdapter;
import de.signotec.stpad.api.exceptions.SigPadException;
import de.signotec.stpad.enums.SampleRate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sim.PenFile;

public class SigPadApi {

    static final int DISPLAY_WIDTH = 320;
    static final int DISPLAY_HEIGHT = 160;
    /** Display pixels per inch in this simulation: saveSignatureAsStream scales by dpi / DISPLAY_DPI. */
    private static final int DISPLAY_DPI = 100;
    /** Time a person takes to reach the pad once signing has started. */
    private static final long START_DELAY_MS = 500;

    private final SigPadDevice pad;
    private final List<SigPadAdapter> listeners = new CopyOnWriteArrayList<>();
    private volatile DisconnectListener disconnectListener;
    private volatile HotspotListener hotspotListener;
    private final List<SigPadRectangle> hotspots = new ArrayList<>();
    private SigPadRectangle signRect;
    private SampleRate sampleRate = SampleRate.HZ_250;
    private int penWidth = 1;
    private BufferedImage display = blankDisplay();
    private ImageMemory shown;
    private final List<List<Point>> strokes = new ArrayList<>();
    private List<Point> stroke;
    private boolean open;
    private boolean signing;
    private Date signedAt;
    private volatile Thread padThread;

    public SigPadApi(SigPadDevice pad) {
        this.pad = pad;
    }

    static BufferedImage blankDisplay() {
        BufferedImage image = new BufferedImage(DISPLAY_WIDTH, DISPLAY_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        g.dispose();
        return image;
    }

    synchronized void checkOpen() throws SigPadException {
        if (!open) {
            throw new SigPadException("device " + pad.getModelName() + " is not open", null);
        }
    }

    public SigPadDevice getPad() {
        return pad;
    }

    public void addSigPadListener(SigPadAdapter listener) {
        listeners.add(listener);
    }

    public void openDevice(DisconnectListener listener) throws SigPadException {
        synchronized (this) {
            disconnectListener = listener;
            open = true;
        }
        SigPadFacade.getInstance().opened(this);
    }

    public void closeDevice() throws SigPadException {
        synchronized (this) {
            open = false;
            signing = false;
            stop();
        }
        SigPadFacade.getInstance().closed(this);
    }

    /** Ends the pad's thread. */
    synchronized void stop() {
        Thread thread = padThread;
        padThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    public synchronized void setSampleRate(SampleRate rate) throws SigPadException {
        checkOpen();
        sampleRate = rate;
    }

    public synchronized void setSignaturePenWidth(int width) throws SigPadException {
        checkOpen();
        penWidth = width;
    }

    public synchronized void eraseDisplay() throws SigPadException {
        checkOpen();
        display = blankDisplay();
    }

    public synchronized void setImage(int x, int y, BufferedImage image, ImageMemory memory) throws SigPadException {
        checkOpen();
        if (image == null) {
            throw new SigPadException("no image given", null);
        }
        Graphics2D g = memory.image.createGraphics();
        g.drawImage(image, x, y, null);
        g.dispose();
    }

    public synchronized void setImageFromStore(ImageMemory memory) throws SigPadException {
        checkOpen();
        shown = memory;
        display = copy(memory.image);
    }

    public synchronized void clearSignRect() throws SigPadException {
        checkOpen();
        signRect = null;
    }

    public synchronized void setSignRect(SigPadRectangle rect) throws SigPadException {
        checkOpen();
        if (rect == null) {
            throw new SigPadException("no signing rectangle given", null);
        }
        signRect = rect;
    }

    public synchronized void clearHotSpots() throws SigPadException {
        checkOpen();
        hotspots.clear();
    }

    /** The hotspot's id is its rank among the hotspots added since the last clearHotSpots. */
    public synchronized void addHotSpot(SigPadRectangle rect) throws SigPadException {
        checkOpen();
        hotspots.add(rect);
    }

    public void setHotSpotEventHandler(HotspotListener listener) {
        hotspotListener = listener;
    }

    public synchronized void startSignature() throws SigPadException {
        checkOpen();
        if (signRect == null) {
            throw new SigPadException("no signing rectangle set", null);
        }
        strokes.clear();
        stroke = null;
        signing = true;
        if (padThread == null) {
            final File dir = SigPadFacade.dir();
            padThread = new Thread("signotec-pad") {
                @Override
                public void run() {
                    replay(dir == null ? null : new File(dir, "pen.txt"));
                }
            };
            padThread.setDaemon(true);
            padThread.start();
        }
    }

    public synchronized void retrySignature() throws SigPadException {
        checkOpen();
        strokes.clear();
        stroke = null;
        display = shown == null ? blankDisplay() : copy(shown.image);
    }

    public synchronized void cancelSignature() throws SigPadException {
        checkOpen();
        signing = false;
        strokes.clear();
        stroke = null;
    }

    public synchronized void confirmSignature() throws SigPadException {
        checkOpen();
        if (!signing) {
            throw new SigPadException("no signature in progress", null);
        }
        signing = false;
        signedAt = new Date();
    }

    public synchronized BufferedImage saveDisplayImageAsStream() {
        return copy(display);
    }

    /**
     * The kept ink of the signing rectangle at the given resolution; penWidth in image pixels, 0 = the pad's pen
     * width; with timestamp, a line with the date and time of the confirmation (font of fontSize points) below the ink.
     */
    public synchronized BufferedImage saveSignatureAsStream(int dpi, int penWidth, boolean timestamp, int fontSize) {
        double scale = dpi / (double) DISPLAY_DPI;
        int width = (int) Math.round(signRect.width * scale);
        int inkHeight = (int) Math.round(signRect.height * scale);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(fontSize * dpi / 72f));
        int height = inkHeight + (timestamp ? (int) Math.ceil(font.getSize() * 1.3) : 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float strokeWidth = penWidth > 0 ? (float) (penWidth / scale) : this.penWidth;
        Graphics2D ink = (Graphics2D) g.create();
        ink.scale(scale, scale);
        ink.translate(-signRect.x, -signRect.y);
        drawStrokes(ink, strokes, strokeWidth);
        ink.dispose();
        if (timestamp) {
            g.setFont(font);
            Date date = signedAt == null ? new Date() : signedAt;
            g.drawString(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date), 10, height - g.getFontMetrics().getDescent());
        }
        g.dispose();
        return image;
    }

    private static void drawStrokes(Graphics2D g, List<List<Point>> strokes, float width) {
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (List<Point> points : strokes) {
            for (int i = 0; i < points.size(); i++) {
                Point from = points.get(i == 0 ? 0 : i - 1);
                Point to = points.get(i);
                g.drawLine(from.x, from.y, to.x, to.y);
            }
        }
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    private synchronized int hotspotAt(int x, int y) {
        for (int i = 0; i < hotspots.size(); i++) {
            if (hotspots.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /** Keeps a pen-down point when signing and inside the signing rectangle, and shows it on the display. */
    private synchronized void ink(int x, int y, boolean newStroke) {
        if (newStroke || !signing || signRect == null || !signRect.contains(x, y)) {
            stroke = null;
        }
        if (!signing || signRect == null || !signRect.contains(x, y)) {
            return;
        }
        if (stroke == null) {
            stroke = new ArrayList<>();
            strokes.add(stroke);
        }
        stroke.add(new Point(x, y));
        Graphics2D g = display.createGraphics();
        g.setColor(Color.BLACK);
        drawStrokes(g, Collections.singletonList(stroke.subList(Math.max(0, stroke.size() - 2), stroke.size())), penWidth);
        g.dispose();
    }

    private void press(int id, boolean pressed) {
        HotspotListener listener = hotspotListener;
        if (listener != null) {
            listener.pressHotSpot(id, pressed);
        }
    }

    private void error(SigPadException cause) {
        ErrorOccurredEvent event = new ErrorOccurredEvent(cause);
        for (SigPadAdapter listener : listeners) {
            listener.errorOccurred(event);
        }
        DisconnectListener listener = disconnectListener;
        if (!event.isConsumed() && listener != null) {
            listener.handleError(cause);
        }
    }

    /** The pad's thread: replays the pen file once, at the sample rate; listeners are called outside the lock. */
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
            error(new SigPadException(e.getMessage(), e));
            return;
        }
        boolean down = false;
        int pressed = -1;
        for (int[] sample : samples) {
            if (padThread != self) {
                return;
            }
            int x = sample[0];
            int y = sample[1];
            int pressure = sample[2];
            if (pressure > 0) {
                boolean newStroke = !down;
                if (!down) {
                    down = true;
                    pressed = hotspotAt(x, y);
                    if (pressed >= 0) {
                        press(pressed, true);
                    }
                }
                if (pressed < 0) {
                    ink(x, y, newStroke);
                }
            } else if (down) {
                down = false;
                int id = pressed;
                pressed = -1;
                if (id >= 0 && hotspotAt(x, y) == id) {
                    press(id, false);
                }
            }
            try {
                Thread.sleep(1000L / sampleRate.getHz());
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
