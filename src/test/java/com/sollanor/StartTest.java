/*
 * Starts the service once as a separate process and checks it over HTTP: the /ready answer, the
 * refusal of a second instance that shares the lock file, the message when the port is already
 * taken, the handler's method, CORS, JSONP and unknown-route rules, and the corsProxy route given
 * a gzip-then-Base64 request. The tests that need their own process build a separate MelsProcess
 * and close it in a finally block.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Le démarrage par le main et les règles propres du handler, par HTTP.
 */
public class StartTest {

    /**
     * Shared by every test: started in demarre and closed in arrete.
     */
    private static MelsProcess mels;

    @BeforeClass
    public static void demarre() throws Exception {
        // The allowed origin set here is the one reglesDuHandler expects echoed back, while any
        // other origin gets 403.
        mels = new MelsProcess().option("-Dreflex.mels.allowedOrigins=http://meo.example").start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
    }

    @Test
    public void readyRepondAvecHoteVersionEtOs() throws Exception {
        String ready = mels.get("/ready");
        // Each assertion uses the whole answer as its message, so a failure shows what came back.
        assertTrue(ready, ready.contains("\"hostName\":\"" + InetAddress.getLocalHost().getHostName()));
        assertTrue(ready, ready.contains("\"version\":\"3.0.0\""));
        // Only the presence of osName is checked, but osVersion must equal the test JVM's
        // os.version, since both processes run on the same machine.
        assertTrue(ready, ready.contains("\"osName\":\"") && ready.contains("\"osVersion\":\"" + System.getProperty("os.version")));
    }

    @Test
    public void uneSecondeInstanceSArrete() throws Exception {
        MelsProcess second = new MelsProcess();
        try {
            // le verrou doit tenir après un passage du ramasse-miettes dans la première instance
            new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", MyEasyLocalService.class.getName(), "GC.run").inheritIO().start().waitFor();
            // même dossier temporaire, donc même fichier verrou
            second.option("-Djava.io.tmpdir=" + mels.home).launch();
            // The second process must end by itself within the wait, and its output must carry the
            // abandon message.
            assertTrue(second.waitFor(60));
            assertTrue(second.output(), second.output().contains("instance déja bloquee, abandon"));
        } finally {
            second.close();
        }
    }

    @Test
    public void unPortOccupeDemandeLaReconfiguration() throws Exception {
        MelsProcess occupe = new MelsProcess();
        // The port is bound on localhost before launch so the service finds it taken;
        // try-with-resources holds it until the output has been checked.
        try (ServerSocket autre = new ServerSocket(occupe.port, 1, InetAddress.getByName("localhost"))) {
            occupe.launch();
            // The message comes asynchronously, so the output is polled every 300 ms for up to 60
            // s; on timeout the assertion below shows the whole output.
            long limite = System.currentTimeMillis() + 60000;
            while (!occupe.output().contains("demande de reconfiguration") && System.currentTimeMillis() < limite) {
                Thread.sleep(300);
            }
            assertTrue(occupe.output(), occupe.output().contains("Erreur de mise en écoute au démarrage, demande de reconfiguration"));
        } finally {
            occupe.close();
        }
    }

    @Test
    public void reglesDuHandler() throws Exception {
        // A method other than GET, POST or OPTIONS is refused with 405.
        assertEquals(405, mels.connect("PUT", "/ready").getResponseCode());

        // A preflight from the allowed origin gets 204 with that origin echoed and the three
        // allowed methods.
        HttpURLConnection options = mels.connect("OPTIONS", "/ready");
        options.setRequestProperty("Origin", "http://meo.example");
        assertEquals(204, options.getResponseCode());
        assertEquals("http://meo.example", options.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, OPTIONS", options.getHeaderField("Access-Control-Allow-Methods"));
        HttpURLConnection autre = mels.connect("POST", "/ready");
        autre.setRequestProperty("Origin", "http://autre.example");
        assertEquals(403, autre.getResponseCode());

        // A valid callback name wraps the JSON as retour({...});.
        String jsonp = mels.get("/ready?callback=retour");
        assertTrue(jsonp, jsonp.startsWith("retour({") && jsonp.endsWith("});"));
        // "<b>" is not accepted as a callback name, so the plain JSON comes back starting with
        // "{".
        String balise = mels.get("/ready?callback=" + URLEncoder.encode("<b>", "UTF-8"));
        assertTrue(balise, balise.startsWith("{"));

        // An unknown route still answers JSON, with errCode -9999 and a utf-8 JSON content type.
        String inconnue = mels.get("/inconnue");
        assertTrue(inconnue, inconnue.contains("\"errCode\":-9999"));
        assertEquals("application/json;charset=utf-8", mels.connect("GET", "/inconnue").getContentType());
    }

    @Test
    public void requeteCompresseeArriveDecodeeALaRoute() throws Exception {
        // Port 0 takes a free port; the handler echoes the request body unchanged.
        HttpServer cible = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cible.createContext("/", exchange -> {
            byte[] recu = IOUtils.toByteArray(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, recu.length);
            exchange.getResponseBody().write(recu);
            exchange.close();
        });
        cible.start();
        try {
            // The request is Base64 of gzip of corps, so the assertion holds only if the gzip and
            // outer Base64 layers are removed before the echo and corps comes back as the payload.
            String corps = Base64.getEncoder().encodeToString("données envoyées".getBytes(StandardCharsets.UTF_8));
            String reponse = mels.get("/corsProxy?method=POST&targetUrl=" + URLEncoder.encode("http://127.0.0.1:" + cible.getAddress().getPort() + "/echo", "UTF-8")
                    + "&requete=" + URLEncoder.encode(gzipBase64(corps), "UTF-8"));
            assertTrue(reponse, reponse.contains("\"payload\":\"" + corps + "\""));
        } finally {
            cible.stop(0);
        }
    }

    /**
     * The gzip stream is closed before toByteArray so its trailer is written; reading the buffer
     * earlier would give incomplete gzip data.
     */
    static String gzipBase64(String texte) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(baos)) {
            gzip.write(texte.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }
}
