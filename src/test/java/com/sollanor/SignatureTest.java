/*
 * Checks the signature routes of two pad families and of a websocket tablet on a launched program.
 * The setup creates one directory per pad family under the program's home and passes each as a
 * system property before start. Tests write pads.txt (the connected pad's name) and pen.txt (lines
 * of "x y value") into these directories. They then call a route and read either the errCode or
 * the PNG decoded from the payload, and encre searches a rectangle of that PNG for dark pixels.
 * The tablet test starts tablet JVMs that connect to the program's websocket and read their own
 * directory.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Les signatures sur les tablettes signotec et Wacom (stand-ins nourris des fichiers écrits ici) et sur le Kap&Link
 * (la tablette stand-in connectée au websocket), par les routes du programme démarré par son main.
 */
public class SignatureTest {

    private static MelsProcess mels;
    private static File signotec;
    private static File wacom;

    @BeforeClass
    public static void demarre() throws Exception {
        // Created first so its home exists for the directories; options must be set before start.
        mels = new MelsProcess();
        signotec = new File(mels.home, "signotec");
        wacom = new File(mels.home, "wacom");
        signotec.mkdirs();
        wacom.mkdirs();
        mels.option("-Dsignotec.stub.dir=" + signotec, "-Dwacom.stub.dir=" + wacom).start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
    }

    @Test
    public void signotecSigneAvecHorodatage() throws Exception {
        ecrire(signotec, "pads.txt", "Sigma");
        // The pad test reports true while pads.txt names a pad.
        assertTrue(mels.get("/signotec/testPad").contains("\"payload\":true"));
        // un trait effacé par Recommencer, un trait gardé, puis Valider
        ecrire(signotec, "pen.txt", trait(30, 100, 80) + tape(160, 25) + trait(200, 280, 100) + tape(260, 25));
        BufferedImage image = png(mels.get("/signotec/sign?timestamp=true"));
        // zone de signature 10,54 300x96 à 300 dpi (3 pixels par point de l'écran), puis la ligne de l'heure
        assertEquals(900, image.getWidth());
        // A 7x7 box centred on screen point 240,100: (240-10)*3-3 = 687 and (100-54)*3-3 = 135.
        assertTrue(encre(image, (240 - 10) * 3 - 3, (100 - 54) * 3 - 3, 7, 7));
        // Around 60,80, on the erased stroke, no ink may remain.
        assertFalse(encre(image, (60 - 10) * 3 - 3, (80 - 54) * 3 - 3, 7, 7));
        // Below 288 (96 × 3), the signature area ends and the time line must have ink.
        assertTrue(encre(image, 0, 288, 900, image.getHeight() - 288));
    }

    @Test
    public void signotecAnnuleeEnRetardEnErreurOuAbsente() throws Exception {
        ecrire(signotec, "pads.txt", "Sigma");
        ecrire(signotec, "pen.txt", trait(30, 100, 80) + tape(50, 25));
        // A tap at 50,25 after a stroke ends with -1.
        assertEquals(-1, code(mels.get("/signotec/sign")));
        ecrire(signotec, "pen.txt", trait(30, 100, 80));
        // A stroke with no final tap, under a 1500 ms timeout, gives -7.
        assertEquals(-7, code(mels.get("/signotec/sign?timeout=1500")));
        ecrire(signotec, "pen.txt", "30 80 300", "x");
        // A line that is not numbers gives -4.
        assertEquals(-4, code(mels.get("/signotec/sign?timeout=1500")));
        ecrire(signotec, "pads.txt", "Omega");
        // An unexpected pad name gives -5.
        assertEquals(-5, code(mels.get("/signotec/sign")));
        new File(signotec, "pads.txt").delete();
        assertTrue(mels.get("/signotec/testPad").contains("\"payload\":false"));
        // With no pads.txt the pad is absent: false, then -2.
        assertEquals(-2, code(mels.get("/signotec/sign")));
    }

    @Test
    public void wacomSigne() throws Exception {
        ecrire(wacom, "pads.txt", "STU-430");
        assertTrue(mels.get("/wacom/testPad").contains("\"payload\":true"));
        // un trait effacé par Effacer, un trait gardé, puis Valider
        ecrire(wacom, "pen.txt", trait(30, 100, 50) + tape(160, 180) + trait(200, 280, 100) + tape(265, 180));
        BufferedImage image = png(mels.get("/wacom/sign"));
        // zone de signature 0,0 320x160, agrandie 3 fois
        assertEquals(960, image.getWidth());
        // A 7x7 box around 720,300, which is screen point 240,100 scaled 3 times.
        assertTrue(encre(image, 240 * 3 - 3, 100 * 3 - 3, 7, 7));
        assertFalse(encre(image, 60 * 3 - 3, 50 * 3 - 3, 7, 7));
    }

    @Test
    public void wacomAnnuleeEnRetardEnErreurOuAbsente() throws Exception {
        ecrire(wacom, "pads.txt", "STU-430");
        ecrire(wacom, "pen.txt", trait(30, 100, 50) + tape(50, 180));
        assertEquals(-1, code(mels.get("/wacom/sign")));
        ecrire(wacom, "pen.txt", trait(30, 100, 50));
        assertEquals(-7, code(mels.get("/wacom/sign?timeout=1500")));
        ecrire(wacom, "pen.txt", "30 50 300", "x");
        assertEquals(-4, code(mels.get("/wacom/sign?timeout=5000")));
        new File(wacom, "pads.txt").delete();
        assertTrue(mels.get("/wacom/testPad").contains("\"payload\":false"));
        assertEquals(-2, code(mels.get("/wacom/sign")));
    }

    @Test
    public void kapnlinkSigneAnnuleOuAbsent() throws Exception {
        // 100 before any tablet has connected.
        assertEquals(100, code(mels.get("/kapnlink/sign")));
        File dossier = new File(mels.home, "kapnlink");
        dossier.mkdirs();
        File sortie = new File(dossier, "sortie.txt");
        Process tablette = tablette(dossier, sortie);
        Process seconde = null;
        try {
            ecrire(dossier, "cancel");
            long limite = System.currentTimeMillis() + 30000;
            int code;
            // Retried every 300 ms while the code is still 100, the tablet process runs and under
            // 30 s have passed.
            while ((code = code(mels.get("/kapnlink/sign"))) == 100 && tablette.isAlive() && System.currentTimeMillis() < limite) {
                Thread.sleep(300); // la tablette se connecte
            }
            // With the cancel file present the answer is 600.
            assertEquals(600, code);
            new File(dossier, "cancel").delete();
            ecrire(dossier, "pen.txt", trait(100, 300, 100));
            // un texte de plus de 100 caractères est coupé à 99, suivi de « … »
            String aaa = new String(new char[99]).replace('\0', 'a');
            BufferedImage image = png(mels.get("/kapnlink/sign?prompt=" + URLEncoder.encode(aaa + "bbbb", "UTF-8")));
            // The stroke runs from 100 to 300 at y=100 with no scaling here, so a box at 197..203
            // × 97..103 has ink and one at y=47 has none.
            assertTrue(encre(image, 197, 97, 7, 7));
            assertFalse(encre(image, 197, 47, 7, 7));
            // The shown text holds the 99 'a's and no 'b'.
            assertTrue(lire(sortie), lire(sortie).contains("Shown: " + aaa) && !lire(sortie).contains("ab"));
            ecrire(dossier, "pen.txt", "100 100 300", "x");
            assertEquals(700, code(mels.get("/kapnlink/sign")));
            // une seconde tablette se connecte pendant une signature restée sans réponse : erreur technique, sans attendre le délai
            new File(dossier, "pen.txt").delete();
            // The request blocks until it gets an answer, so it runs on its own thread while this
            // one watches the tablet's output.
            FutureTask<String> attente = new FutureTask<>(() -> mels.get("/kapnlink/sign?prompt=attente"));
            new Thread(attente).start();
            // Stops when the prompt is shown, or earlier if the request has already finished.
            while (!attente.isDone() && !lire(sortie).contains("Shown: attente")) {
                Thread.sleep(100);
            }
            seconde = tablette(dossier, new File(dossier, "sortie2.txt"));
            assertEquals(700, code(attente.get()));
        } finally {
            // Both tablet processes are killed even if an assertion fails.
            tablette.destroy();
            if (seconde != null) {
                seconde.destroy();
            }
        }
    }

    private static Process tablette(File dossier, File sortie) throws IOException {
        // A new JVM on the test class path (surefire's when that property is set) that connects to
        // the program's websocket on its port; its output and errors go to the given file.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dkapnlink.stub.dir=" + dossier,
                "kapnlink.KapnlinkTablet", "ws://localhost:" + mels.port + "/kapnlink/ws").redirectErrorStream(true).redirectOutput(sortie).start();
    }

    /** Un trait horizontal du stylet, de x0 à x1 à la hauteur y, puis le stylet levé. */
    private static String trait(int x0, int x1, int y) {
        StringBuilder lignes = new StringBuilder();
        for (int x = x0; x <= x1; x += 5) {
            lignes.append(x).append(' ').append(y).append(" 300\n");
        }
        return lignes.append('\n').toString();
    }

    private static String tape(int x, int y) {
        // A press with value 300 followed by the same point with 0.
        return x + " " + y + " 300\n" + x + " " + y + " 0\n";
    }

    private static void ecrire(File dossier, String nom, String... lignes) throws IOException {
        // Lines are joined with \n and no trailing newline; each call replaces the whole file.
        Files.write(new File(dossier, nom).toPath(), String.join("\n", lignes).getBytes(StandardCharsets.UTF_8));
    }

    private static String lire(File fichier) throws IOException {
        return new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8);
    }

    private static int code(String reponse) throws IOException {
        // Reads errCode from the JSON response.
        return new ObjectMapper().readTree(reponse).get("errCode").asInt();
    }

    private static BufferedImage png(String reponse) throws IOException {
        JsonNode json = new ObjectMapper().readTree(reponse);
        // The response is the failure message; binaryValue decodes the base64 payload.
        assertEquals(reponse, 0, json.get("errCode").asInt());
        return ImageIO.read(new ByteArrayInputStream(json.get("payload").binaryValue()));
    }

    /** Un pixel sombre dans le rectangle. */
    private static boolean encre(BufferedImage image, int x, int y, int largeur, int hauteur) {
        for (int i = x; i < x + largeur; i++) {
            for (int j = y; j < y + hauteur; j++) {
                // Only the low byte (blue) is tested, so a pixel counts as ink below 128; the
                // rectangle must lie inside the image or getRGB throws.
                if ((image.getRGB(i, j) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
