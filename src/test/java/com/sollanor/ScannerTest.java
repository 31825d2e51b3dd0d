/*
 * Checks the scanner listing and the scan upload routes of a launched program whose scanner
 * directory option points at a temporary folder; its subfolders appear as scanner names in the
 * listing. An HTTP server on /upload keeps the last body, content type and cookie in volatile
 * fields for the test thread to read. parties splits that multipart body by its boundary, and
 * assertMemeImage compares decoded pixels with images rebuilt by the same generator.
 */
package com.sollanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * /scannerConfig et /scanImage, sur le scanner TWAIN simulé et le mode test, avec un serveur de dépôt à nous.
 */
public class ScannerTest {

    private static MelsProcess mels;
    private static HttpServer depot;
    private static File dossier;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them
     * after the route has answered.
     */
    private static volatile byte[] recu;
    private static volatile String typeRecu, cookieRecu;

    @BeforeClass
    public static void demarre() throws Exception {
        dossier = Files.createTempDirectory("scanners").toFile();
        // A scanner folder with no image, expected to report Failure.
        new File(dossier, "Vide").mkdir();
        File canon = new File(dossier, "Canon LiDE");
        canon.mkdir();
        ImageIO.write(image(120, 80), "png", new File(canon, "page1.png"));
        // Image returned by the test-mode device, listed as "[TEST] Image".
        ImageIO.write(image(30, 50), "png", new File(dossier, "image-test.png"));
        depot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        depot.createContext("/upload", exchange -> {
            recu = IOUtils.toByteArray(exchange.getRequestBody());
            typeRecu = exchange.getRequestHeaders().getFirst("Content-Type");
            cookieRecu = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] reponse = "{\"document\":\"enregistré\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reponse.length);
            exchange.getResponseBody().write(reponse);
            exchange.close();
        });
        depot.start();
        mels = new MelsProcess().option("-Dtwain.stub.dir=" + dossier, "-Dreflex.mels.testMode=true",
                "-Dreflex.mels.testImage=" + new File(dossier, "image-test.png")).start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
        depot.stop(0);
    }

    /**
     * A deterministic pattern so the same image can be rebuilt for comparison. Red is x*7, green
     * y*3 and blue (x*y)&0xff; red bits past the byte are dropped, so x=40 gives 280 and a red of
     * 24.
     */
    private static BufferedImage image(int largeur, int hauteur) {
        BufferedImage image = new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < largeur; x++) {
            for (int y = 0; y < hauteur; y++) {
                image.setRGB(x, y, (x * 7 << 16) | (y * 3 << 8) | (x * y & 0xff));
            }
        }
        return image;
    }

    private static String scan(String device) throws IOException {
        // jSessionId, uploadUrl and the form fields are passed as query parameters; the test then
        // checks how they reach the upload server.
        String reponse = mels.get("/scanImage?device=" + URLEncoder.encode(device, "UTF-8") + "&jSessionId=SESSION42"
                + "&uploadUrl=" + URLEncoder.encode("http://127.0.0.1:" + depot.getAddress().getPort() + "/upload", "UTF-8")
                + "&path=/patients/42&filename=ordonnance&clientId=42&visiteGroupId=7&factureId=9");
        // The route wraps the upload server's reply in a "response" field.
        return new ObjectMapper().readTree(reponse).get("response").asText();
    }

    /** Les parties du multipart reçu par le serveur de dépôt, par nom. */
    private static Map<String, byte[]> parties() {
        // The boundary is taken from the Content-Type header, and each part is preceded by CRLF,
        // "--" and the boundary.
        String separateur = "\r\n--" + typeRecu.substring(typeRecu.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char and back, so the PNG bytes survive the round trip.
        String texte = new String(recu, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parties = new HashMap<>();
        // A CRLF is prepended so the first part splits like the others. The closing "--" piece has
        // no name and is skipped, and each body ends just before the next separator's CRLF.
        for (String partie : ("\r\n" + texte).split(Pattern.quote(separateur))) {
            int debut = partie.indexOf("\r\n\r\n");
            int nom = partie.indexOf("name=\"");
            if (debut > 0 && nom > 0) {
                parties.put(partie.substring(nom + 6, partie.indexOf('"', nom + 6)),
                        partie.substring(debut + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parties;
    }

    private static void assertMemeImage(BufferedImage attendue, byte[] png) throws IOException {
        // Sizes are compared first so getRGB cannot read outside the decoded image; PNG is
        // lossless, so pixels must match exactly.
        BufferedImage lue = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(attendue.getWidth(), lue.getWidth());
        assertEquals(attendue.getHeight(), lue.getHeight());
        int l = attendue.getWidth(), h = attendue.getHeight();
        assertArrayEquals(attendue.getRGB(0, 0, l, h, null, 0, l), lue.getRGB(0, 0, l, h, null, 0, l));
    }

    @Test
    public void scannerConfigListeLesScanners() throws Exception {
        String config = mels.get("/scannerConfig");
        // Folders come first, then the test-mode devices; the \n inside the JSON are escaped
        // newlines.
        assertTrue(config, config.contains("\"scannerConfig\":\"Canon LiDE\\nVide\\n[TEST] Indisponible\\n[TEST] Échec\\n[TEST] Annulation\\n[TEST] Image\""));
        // WIA : le script est écrit, powershell.exe manque ici, la route ne répond rien
        assertEquals("", mels.get("/scannerConfig?powerShell=true"));
        // Only the script written into the configuration directory is checked.
        assertTrue(new File(mels.configDir(), "detect_scan_2.ps1").isFile());
    }

    @Test
    public void scanImageEnvoieLaPageAuServeur() throws Exception {
        // The server's reply is passed on with a trailing newline added.
        assertEquals("{\"document\":\"enregistré\"}\n", scan("Canon LiDE"));
        // The session id comes back as the JSESSIONID cookie.
        assertEquals("JSESSIONID=SESSION42", cookieRecu);
        Map<String, byte[]> parties = parties();
        // visiteGroupId=7 reaches the server as the visiteId part.
        assertEquals("7", new String(parties.get("visiteId"), StandardCharsets.UTF_8));
        assertEquals("/patients/42", new String(parties.get("path"), StandardCharsets.UTF_8));
        assertEquals("true", new String(parties.get("convert"), StandardCharsets.UTF_8));
        assertMemeImage(image(120, 80), parties.get("fileupload"));

        assertEquals("{\"document\":\"enregistré\"}\n", scan("[TEST] Image"));
        assertMemeImage(image(30, 50), parties().get("fileupload"));
    }

    @Test
    public void scanImageSansPageDonneLEtat() throws Exception {
        // Cleared so any upload during these scans would show as non-null.
        recu = null;
        assertEquals(Arrays.asList("Unavailable", "Failure", "Canceled", "Failure", "Unavailable"), Arrays.asList(
                scan("[TEST] Indisponible"), scan("[TEST] Échec"), scan("[TEST] Annulation"), scan("Vide"), scan("Inconnu")));
        assertEquals(null, recu);
    }
}
