// Stand-in for the Kap&Link tablet application (a device): a websocket client of <url> (default
// ws://localhost:9000/kapnlink/ws) that answers each signatureRequest 0.5 s later from <kapnlink.stub.dir>:
// a file "cancel" there = the user cancels; else pen.txt ("x y pressure" per line on a 400x200 screen; blank line
// or pressure 0 = pen up; # comments) drawn as the signature PNG, a malformed line = technical error; neither = no answer.
package kapnlink;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import sim.PenFile;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * main connects with a ten-second limit, then blocks on a latch that onWebSocketClose releases.
 * onWebSocketText ignores any message whose messageType is not signatureRequest, and it sleeps
 * inside the callback before answering. draw joins the PenFile samples into one path, starting a
 * new stroke wherever a pressed sample follows a released one, and strokes it three pixels wide in
 * black on white. Any other exception is only printed, and no answer is sent.
 */
public class KapnlinkTablet extends WebSocketAdapter {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final File dir = new File(System.getProperty("kapnlink.stub.dir", "."));
    private final CountDownLatch closed = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "ws://localhost:9000/kapnlink/ws";
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            KapnlinkTablet tablet = new KapnlinkTablet();
            client.connect(tablet, URI.create(url)).get(10, TimeUnit.SECONDS);
            System.out.println("Connected to " + url);
            tablet.closed.await();
        } finally {
            client.stop();
        }
    }

    @Override
    public void onWebSocketText(String message) {
        try {
            Map<?, ?> request = JSON.readValue(message, Map.class);
            if (!"signatureRequest".equals(request.get("messageType"))) {
                return;
            }
            System.out.println("Shown: " + request.get("displayText"));
            Thread.sleep(500);
            Map<String, String> response = new HashMap<>();
            response.put("messageType", "signatureResponse");
            File pen = new File(dir, "pen.txt");
            if (new File(dir, "cancel").exists()) {
                response.put("status", "cancel");
            } else if (pen.exists()) {
                try {
                    response.put("signaturePngBase64", Base64.getEncoder().encodeToString(draw(pen)));
                    response.put("status", "ok");
                } catch (RuntimeException e) {
                    response.put("status", "technicalerror");
                }
            } else {
                return;
            }
            System.out.println("Answer: " + response.get("status"));
            getRemote().sendString(JSON.writeValueAsString(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] draw(File pen) throws Exception {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 200);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D.Double path = new Path2D.Double();
        boolean down = false;
        for (int[] sample : PenFile.read(pen)) {
            int x = sample[0];
            int y = sample[1];
            boolean pressed = sample[2] > 0;
            if (pressed && !down) {
                path.moveTo(x, y);
            }
            if (pressed) {
                path.lineTo(x, y);
            }
            down = pressed;
        }
        g.draw(path);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        closed.countDown();
    }
}
