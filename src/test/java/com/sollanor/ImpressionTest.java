/*
 * Sets up CUPS queues with lpadmin, a loopback socket listener that receives raw jobs, and an HTTP
 * server that serves whatever bytes are in servi, then drives the program's /print and /config
 * routes and its PrintTestRaw entry point. Each print test sets servi before asking the program to
 * fetch pdfUrl. It then reads what reached a queue: new files in the PDF output folder, or the
 * bytes of one connection accepted by the listener. GKTEST and BACS both point at that same
 * listener.
 */
package com.sollanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Imprimantes et impression par CUPS (cupsd lancé) : /config, /print, PrintTestRaw.
 * Files créées ici : PDF (cups-pdf, sortie dans ~/PDF de l'utilisateur), GKTEST (raw, vers l'écouteur
 * du test, comme une étiqueteuse) et BACS (PPD PostScript générique, avec des bacs InputSlot).
 */
public class ImpressionTest {

    private static MelsProcess mels;
    private static ServerSocket etiqueteuse;
    private static HttpServer serveur;
    private static volatile byte[] servi;

    @BeforeClass
    public static void demarre() throws Exception {
        etiqueteuse = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // With this accept timeout, recu throws instead of hanging when no job arrives.
        etiqueteuse.setSoTimeout(60000);
        String uri = "socket://127.0.0.1:" + etiqueteuse.getLocalPort();
        // Clears jobs left from earlier runs, so a stale job cannot reach the listener before the
        // expected one.
        commande("cancel", "-a");
        commande("lpadmin", "-p", "PDF", "-v", "cups-pdf:/", "-P", "/usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd", "-E");
        // PDF becomes the default queue, which /config is expected to list right after the host
        // name.
        commande("lpadmin", "-d", "PDF");
        commande("lpadmin", "-p", "GKTEST", "-v", uri, "-E");
        // The generic PostScript PPD gives BACS input slots that /config is expected to report.
        commande("lpadmin", "-p", "BACS", "-v", uri, "-m", "drv:///sample.drv/generic.ppd", "-E");
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", exchange -> {
            // servi is read when each request arrives; it is volatile because the handler thread
            // differs from the test thread.
            exchange.sendResponseHeaders(200, servi.length);
            exchange.getResponseBody().write(servi);
            exchange.close();
        });
        serveur.start();
        // The program starts last, once every queue exists.
        mels = new MelsProcess().start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
        serveur.stop(0);
        etiqueteuse.close();
    }

    @Test
    public void unPdfArriveImprimeDansLaFilePdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream contenu = new PDPageContentStream(document, page)) {
                contenu.beginText();
                contenu.setFont(PDType1Font.HELVETICA, 24);
                contenu.newLineAtOffset(72, 700);
                contenu.showText("Ordonnance du test");
                contenu.endText();
            }
            document.save(pdf);
        }
        File sortie = new File(System.getProperty("user.home"), "PDF");
        // Names present before printing are remembered, so only new output files are opened.
        List<String> avant = Arrays.asList(sortie.exists() ? sortie.list() : new String[0]);
        servi = pdf.toByteArray();
        imprime("printer=PDF");

        String texte = "";
        long limite = System.currentTimeMillis() + 60000;
        while (!texte.contains("Ordonnance du test") && System.currentTimeMillis() < limite) {
            Thread.sleep(500);
            // Polls every 500 ms for up to 60 seconds; a file that fails to load is retried on the
            // next round.
            for (File f : sortie.exists() ? sortie.listFiles() : new File[0]) {
                if (!avant.contains(f.getName())) {
                    try (PDDocument imprime = PDDocument.load(f)) {
                        texte = new PDFTextStripper().getText(imprime);
                    } catch (IOException pasFini) {
                        // cups-pdf écrit encore
                    }
                }
            }
        }
        assertTrue("texte imprimé : " + texte, texte.contains("Ordonnance du test"));

        // document non téléchargé : une erreur, pas un succès
        String absent = mels.get("/print?printer=PDF&pdfUrl=" + URLEncoder.encode("http://127.0.0.1:1/absent?id=5", "UTF-8"));
        assertTrue(absent, absent.contains("\"errCode\":-1"));
    }

    @Test
    public void lesOctetsBrutsArriventTelsQuelsALEtiqueteuse() throws Exception {
        servi = "^XA^FO50,50^ADN,36,20^FDEtiquette du test^FS^XZ\n".getBytes(StandardCharsets.US_ASCII);
        imprime("rawprint=true&printer=GKTEST&media=Upper");
        // Accepts one connection and reads until the sender closes it, then compares the bytes
        // exactly.
        assertArrayEquals(servi, recu());
    }

    @Test
    public void printTestRawImprimeLeFichierDonneSurGktest() throws Exception {
        byte[] etiquette = "N\nA50,0,0,1,1,1,N,\"PrintTestRaw\"\nP1\n".getBytes(StandardCharsets.US_ASCII);
        // A second JVM that is only launched, never started, because PrintTestRaw serves no /ready
        // route.
        MelsProcess main = new MelsProcess();
        try {
            File fichier = new File(main.home, "etiquette.epl");
            Files.write(fichier.toPath(), etiquette);
            main.launch("com.sollanor.PrintTestRaw", fichier.toURI().toString());
            assertArrayEquals(etiquette, recu());
        } finally {
            main.close();
        }
    }

    @Test
    public void configDonneLesFilesEtLeursBacs() throws Exception {
        String config = mels.get("/config");
        // In the JSON string, the host name line comes first and the default queue second. Each
        // queue is then listed as name:slots separated by ';', left empty for queues without
        // slots.
        assertTrue(config, config.contains("\"config\":\"" + InetAddress.getLocalHost().getHostName() + "\\nPDF\\n"));
        assertTrue(config, config.contains("\\nBACS:Default;Upper;Manual\\n"));
        assertTrue(config, config.contains("\\nGKTEST:\\n") && config.contains("\\nPDF:\\n"));
    }

    private static void imprime(String parametres) throws IOException {
        String url = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/document?id=5";
        mels.get("/print?" + parametres + "&pdfUrl=" + URLEncoder.encode(url, "UTF-8"));
    }

    private static byte[] recu() throws IOException {
        try (Socket connexion = etiqueteuse.accept()) {
            return IOUtils.toByteArray(connexion.getInputStream());
        }
    }

    private static void commande(String... commande) throws Exception {
        // Output goes to the test log; the exit code is ignored.
        new ProcessBuilder(commande).inheritIO().start().waitFor();
    }
}
