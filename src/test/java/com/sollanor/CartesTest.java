/*
 * Runs the program once with test-made card and reader sources: a card file named by an
 * environment variable, and a folder tree read by a stub smart-card provider. It also uses a pair
 * of linked pseudo-terminals whose other end plays the QR scanner. Each test writes data into
 * these sources, calls a route and checks the JSON. Then it removes the card, the reader or the
 * port to check the error codes. The last test starts a second instance with no reader configured.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Cartes et lecteurs : /lireCarte (bibliothèque api_lec), /lireCarteBeid et /svNfcRead (lecteurs PC/SC simulés),
 * /svLireQRCode (port série de socat).
 */
public class CartesTest {

    private static final String PORT_QR = "/dev/ttyACM61";

    private static MelsProcess mels;
    private static File lecteurs;
    private static File vitale;
    private static File qr;
    private static Process socat;

    @BeforeClass
    public static void demarre() throws Exception {
        File dossier = Files.createTempDirectory("cartes").toFile();
        lecteurs = new File(dossier, "lecteurs");
        vitale = new File(dossier, "vitale.xml");
        qr = new File(dossier, "qr");
        // Links the fixed device path to one pseudo-terminal and the qr file to the other, in raw
        // mode, so bytes written to qr reach the port the program reads.
        socat = new ProcessBuilder("socat", "pty,link=" + PORT_QR + ",rawer", "pty,link=" + qr + ",rawer").inheritIO().start();
        Properties config = new Properties();
        // These are the reader and port names the program looks for; the tests rename folders so
        // that the names disappear.
        config.setProperty("svNfcReader", "Lecteur NFC");
        config.setProperty("svPortCom", "Pseudo-Terminal Device");
        mels = new MelsProcess(config).env("API_LEC_CARTE", vitale.getPath()).option("-Djna.library.path=" + new File("target").getAbsolutePath(),
                "-Djava.security.properties=" + new File("stubs/sim/pcsc/pcsc.security").getAbsolutePath(),
                "-Djavax.smartcardio.TerminalFactory.DefaultType=StubPCSC", "-Dpcsc.stub.dir=" + lecteurs).start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
        socat.destroy();
    }

    private static JsonNode appel(String route) throws Exception {
        return new ObjectMapper().readTree(mels.get(route));
    }

    private static File fichier(String chemin, byte[] contenu) throws Exception {
        File f = new File(lecteurs, chemin);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenu);
        return f;
    }

    @Test
    public void carteVitaleLueOuAbsente() throws Exception {
        // Written in ISO-8859-1 to match the encoding the text declares; the route must return it
        // unchanged.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><vitale><nom>DURAND</nom><prenom>Hélène</prenom></vitale>";
        Files.write(vitale.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(xml, appel("/lireCarte").get("xml").asText());

        vitale.delete();
        // With the card file gone, the route's error text comes back in the xml field.
        assertEquals("11:Hn_LectureVitale\n", appel("/lireCarte").get("xml").asText());
    }

    @Test
    public void carteBeidAvecSaPhoto() throws Exception {
        byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        // Each file lies under the reader name, then the card folder, then its path; the route
        // must turn the dots in the date into dashes.
        fichier("Lecteur eID/carte/DF01/4031", tlv(7, "Dupont", 8, "Élise", 12, "30.07.1985"));
        fichier("Lecteur eID/carte/DF01/4033", tlv(1, "Rue de la Loi 16", 2, "1000", 3, "Bruxelles"));
        fichier("Lecteur eID/carte/DF01/4035", photo);
        String xml = appel("/lireCarteBeid").get("xml").asText();
        assertTrue(xml, xml.contains("<name>Dupont</name><firstName>Élise</firstName>"));
        assertTrue(xml, xml.contains("<dateOfBirth>30-07-1985</dateOfBirth>"));
        assertTrue(xml, xml.contains("<streetAndNumber>Rue de la Loi 16</streetAndNumber><zip>1000</zip><municipality>Bruxelles</municipality>"));
        assertTrue(xml, xml.contains("<photo>" + Base64.getEncoder().encodeToString(photo) + "</photo>"));
    }

    /**
     * Takes tag and value arguments in turn and writes each pair as one tag byte, one length byte
     * and the UTF-8 bytes: tlv(1, "ab") gives 1, 2, 'a', 'b'. A length over 255 would keep only
     * its low 8 bits.
     */
    private static byte[] tlv(Object... tagsEtValeurs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < tagsEtValeurs.length; i += 2) {
            byte[] valeur = ((String) tagsEtValeurs[i + 1]).getBytes(StandardCharsets.UTF_8);
            baos.write((Integer) tagsEtValeurs[i]);
            baos.write(valeur.length);
            baos.write(valeur, 0, valeur.length);
        }
        return baos.toByteArray();
    }

    @Test
    public void carteNfcLueAttendueOuLecteurAbsent() throws Exception {
        StringBuilder apcv = new StringBuilder("ApCV é ");
        // Appends the current length until the text has at least 600 characters; the two-byte é
        // makes the UTF-8 data one byte longer than the text.
        while (apcv.length() < 600) {
            apcv.append(apcv.length()).append(' ');
        }
        // plus de deux blocs de 255 octets, le dernier incomplet
        fichier("Lecteur NFC/carte/D25000000241504356/0001", apcv.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(apcv.toString(), appel("/svNfcRead").get("payload").asText());

        File carte = new File(lecteurs, "Lecteur NFC/carte");
        File retiree = new File(lecteurs, "Lecteur NFC/retiree");
        // Renaming the card folder simulates removing the card while the reader stays, which gives
        // errCode 300.
        assertTrue(carte.renameTo(retiree));
        assertEquals(300, appel("/svNfcRead").get("errCode").asInt());

        File lecteur = new File(lecteurs, "Lecteur NFC");
        // Once the configured reader name is gone, the route answers 200.
        assertTrue(lecteur.renameTo(new File(lecteurs, "Autre lecteur")));
        assertEquals(200, appel("/svNfcRead").get("errCode").asInt());
    }

    @Test
    public void qrCodeLuAttenduOuPortAbsent() throws Exception {
        String code = "https://exemple.test/ordonnance?id=" + System.nanoTime();
        Thread ecrit = new Thread(() -> {
            try {
                // The delay lets the route start waiting before the code arrives.
                Thread.sleep(2000);
                try (FileOutputStream os = new FileOutputStream(qr)) {
                    // The line ends with CR LF, and the returned payload must contain neither.
                    os.write((code + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ecrit.start();
        assertEquals(code, appel("/svLireQRCode").get("payload").asText());
        ecrit.join();

        // Nothing is written this time, so the wait ends with errCode 300.
        assertEquals(300, appel("/svLireQRCode").get("errCode").asInt());

        // Killing the relay and waiting for it to end removes the port, which gives errCode 100.
        socat.destroy();
        socat.waitFor();
        assertEquals(100, appel("/svLireQRCode").get("errCode").asInt());
    }

    @Test
    public void sansLecteurConfigureLesRoutesRendent100() throws Exception {
        // A second instance without reader settings answers 100 on both routes; try-with-resources
        // closes it.
        try (MelsProcess autre = new MelsProcess().start()) {
            assertEquals(100, new ObjectMapper().readTree(autre.get("/svNfcRead")).get("errCode").asInt());
            assertEquals(100, new ObjectMapper().readTree(autre.get("/svLireQRCode")).get("errCode").asInt());
        }
    }
}
