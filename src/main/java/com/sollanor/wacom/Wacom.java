/*
 * Runs a signature capture on the first USB signature tablet found. openPad connects, registers
 * this object as the tablet's handler, lays out three buttons along the bottom of the tablet
 * screen and sends the screen image. Pen reports then arrive in onPenData, which turns them into
 * strokes inside the signing area or into button presses. Cancel, OK or a tablet error ends the
 * session through finish, which disconnects and wakes the caller waiting on this object. The
 * caller then reads getSignature or the error code and message.
 */
package com.sollanor.wacom;

import com.WacomGSS.STU.Capability;
import com.WacomGSS.STU.ITabletHandler;
import com.WacomGSS.STU.STUException;
import com.WacomGSS.STU.Tablet;
import com.WacomGSS.STU.UsbDevice;
import com.WacomGSS.STU.Protocol.PenData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Signature sur une tablette Wacom STU : l'écran de la tablette montre les boutons Annuler, Effacer et Valider,
 * les points du stylet sont recueillis ici et la signature est dessinée à la validation.
 * L'appelant attend (wait) sur l'objet, notifié à la fin de la signature.
 */
public class Wacom implements ITabletHandler {

    private static final Logger logger = Logger.getLogger(Wacom.class);

    /**
     * Zero means no error; getCodeErreur still returns it after a validated signature.
     */
    public static final int ERROR_NONE     =  0;
    public static final int ERROR_CANCELED = -1;
    public static final int ERROR_LISTING  = -2;
    public static final int ERROR_API      = -4;

    private static final int BUTTON_CANCEL = 0;
    private static final int BUTTON_CLEAR = 1;
    private static final int BUTTON_OK = 2;
    private static final String[] BUTTON_LABELS = {"Annuler", "Effacer", "Valider"};

    /** Hauteur de la barre des boutons, en pixels de l'écran de la tablette. */
    private static final int BUTTON_BAR_HEIGHT = 40;
    /** Agrandissement de l'image de signature par rapport à l'écran de la tablette. */
    private static final int IMAGE_SCALE = 3;
    private static final float PEN_WIDTH = 2f;

    private Tablet tablet;
    private Capability capability;
    private Rectangle[] buttons;
    private Rectangle signingArea;

    /**
     * One list of screen points per stroke. A list is added only in the same call that stores its
     * first point, so no list is empty when it is drawn.
     */
    private final List<List<Point2D.Double>> strokes = new ArrayList<>();
    /**
     * The stroke being drawn now; it is null between strokes and whenever the pen leaves the
     * signing area.
     */
    private List<Point2D.Double> stroke;
    private boolean penDown;
    /**
     * The button under the pen when it touched down, or -1 when the pen touched elsewhere.
     */
    private int pressedButton = -1;
    /**
     * Set by finish; after that, later pen reports are ignored.
     */
    private boolean finished;

    private BufferedImage signature;
    private String messageErreur;
    private int codeErreur;

    /** Répond true si une tablette est branchée, false sinon. */
    public boolean isPadPresent() {
        return UsbDevice.getUsbDevices().length > 0;
    }

    public void openPad() {
        UsbDevice[] devices = UsbDevice.getUsbDevices();
        // With no device, only the error fields are set and the method returns before any
        // connection is made.
        if (devices.length == 0) {
            messageErreur = "Aucune tablette détectée";
            codeErreur = ERROR_LISTING;
            return;
        }
        logger.info("Connexion à la tablette " + devices[0]);
        try {
            tablet = new Tablet();
            tablet.addTabletHandler(this);
            tablet.usbConnect(devices[0]);
            capability = tablet.getCapability();
            int width = capability.getScreenWidth();
            int height = capability.getScreenHeight();
            // Splits the width into three equal columns, with 5 pixels of margin on each side and
            // 3 pixels above and below. For an 800x480 screen, buttonWidth is 266 and button 1
            // sits at x 271, y 443, 256 wide and 34 high; the signing area is the 800x440 band
            // above.
            int buttonWidth = width / BUTTON_LABELS.length;
            buttons = new Rectangle[BUTTON_LABELS.length];
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new Rectangle(i * buttonWidth + 5, height - BUTTON_BAR_HEIGHT + 3, buttonWidth - 10, BUTTON_BAR_HEIGHT - 6);
            }
            signingArea = new Rectangle(0, 0, width, height - BUTTON_BAR_HEIGHT);
            showScreen();
        } catch (STUException e) {
            setError(ERROR_API, "Erreur lors de la configuration de la tablette", e);
        }
    }

    /** Affiche sur la tablette la zone de signature et les boutons (efface aussi l'encre). */
    private void showScreen() throws STUException {
        int width = capability.getScreenWidth();
        int height = capability.getScreenHeight();
        BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = screen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.GRAY);
        g.drawLine(10, signingArea.height - 10, width - 10, signingArea.height - 10);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        FontMetrics metrics = g.getFontMetrics();
        for (int i = 0; i < buttons.length; i++) {
            Rectangle button = buttons[i];
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(button.x, button.y, button.width, button.height);
            g.setColor(Color.BLACK);
            g.drawRect(button.x, button.y, button.width, button.height);
            g.drawString(BUTTON_LABELS[i], button.x + (button.width - metrics.stringWidth(BUTTON_LABELS[i])) / 2,
                button.y + (button.height + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        g.dispose();

        // Packs the pixels row by row, three bytes each, red then green then blue. c=0 shifts by
        // 16, c=1 by 8 and c=2 by 0, and the byte cast keeps the low 8 bits, so 0x336699 gives
        // 0x33, 0x66, 0x99.
        byte[] rgb = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = screen.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    rgb[(y * width + x) * 3 + c] = (byte) (pixel >> (16 - 8 * c));
                }
            }
        }
        tablet.writeImage(rgb);
    }

    private int buttonAt(double x, double y) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void onPenData(PenData penData) {
        if (finished) {
            return;
        }
        // Scales tablet coordinates to screen pixels: with a tablet maximum of 9600 and an
        // 800-pixel screen, x 4800 becomes 400. This requires a successful openPad, because
        // capability is set there.
        double x = penData.getX() * (double) capability.getScreenWidth() / capability.getTabletMaxX();
        double y = penData.getY() * (double) capability.getScreenHeight() / capability.getTabletMaxY();
        boolean down = penData.getSw() != 0;
        if (down) {
            // On touch-down the button under the pen is recorded, so a touch that starts on a
            // button never draws ink, even if the pen moves into the signing area.
            if (!penDown) {
                pressedButton = buttonAt(x, y);
                stroke = null;
            }
            if (pressedButton < 0 && signingArea.contains(x, y)) {
                if (stroke == null) {
                    stroke = new ArrayList<>();
                    strokes.add(stroke);
                }
                stroke.add(new Point2D.Double(x, y));
            } else {
                stroke = null;
            }
        } else if (penDown) {
            int button = pressedButton;
            pressedButton = -1;
            stroke = null;
            // A button acts on release, and only if the pen both went down and came up on that
            // same button.
            if (button >= 0 && buttonAt(x, y) == button) {
                onButton(button);
            }
        }
        penDown = down;
    }

    private void onButton(int button) {
        switch (button) {
            case BUTTON_CANCEL:
                logger.info("Signature annulée sur la tablette");
                messageErreur = "La signature a été annulée par l'utilisateur";
                codeErreur = ERROR_CANCELED;
                finish();
                break;
            case BUTTON_CLEAR:
                // Clearing only drops the collected strokes and redraws the blank screen; the
                // session goes on.
                strokes.clear();
                try {
                    showScreen();
                } catch (STUException e) {
                    setError(ERROR_API, "Erreur lors de l'effacement de la signature", e);
                }
                break;
            case BUTTON_OK:
                logger.info("Signature validée sur la tablette (" + strokes.size() + " traits)");
                signature = drawSignature();
                finish();
                break;
        }
    }

    /** Dessine l'encre de la zone de signature, agrandie IMAGE_SCALE fois, en noir sur blanc. */
    private BufferedImage drawSignature() {
        // The image is the signing area enlarged IMAGE_SCALE times. The scale and then the
        // translate map a screen point (x, y) to (3(x - area.x), 3(y - area.y)), and the 2-pixel
        // pen becomes 6 image pixels wide.
        BufferedImage image = new BufferedImage(signingArea.width * IMAGE_SCALE, signingArea.height * IMAGE_SCALE,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(IMAGE_SCALE, IMAGE_SCALE);
        g.translate(-signingArea.x, -signingArea.y);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(PEN_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (List<Point2D.Double> points : strokes) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (Point2D.Double point : points) {
                path.lineTo(point.x, point.y);
            }
            g.draw(path);
        }
        g.dispose();
        return image;
    }

    /** Fin de la signature (appelée sous le verrou de l'objet) : libère la tablette et réveille l'appelant. */
    private void finish() {
        // notify needs this object's lock, which both callers hold: onPenData through onButton,
        // and setError.
        finished = true;
        close();
        notify();
    }

    @Override
    public void onGetReportException(STUException e) {
        setError(ERROR_API, "Erreur lors de l'interaction avec la tablette: " + e.getMessage(), e);
    }

    /**
     * A later error is still logged and still ends the session, but the message and code keep the
     * first error, including a cancellation already recorded.
     */
    private synchronized void setError(int code, String message, Exception e) {
        logger.error(message, e);
        if (codeErreur == ERROR_NONE) {
            messageErreur = message;
            codeErreur = code;
        }
        finish();
    }

    public synchronized void close() {
        if (tablet != null) {
            tablet.disconnect();
            tablet = null;
        }
    }

    public BufferedImage getSignature() {
        return signature;
    }

    public String getMessageErreur() {
        return messageErreur;
    }

    public int getCodeErreur() {
        return codeErreur;
    }
}
