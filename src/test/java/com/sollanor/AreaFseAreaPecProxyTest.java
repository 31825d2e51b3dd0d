/*
 * Starts a local HTTP server on a free port and prepares an installation folder in the tested
 * program's home. It then launches the program once for all tests, passing the server's /areapec
 * address and an ISO-8859-1 default charset. The tests check the program's version-check replies
 * and the XML it returns after posting to the local server. They also check that its proxy route
 * relays GET requests, headers and error statuses.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * AreaFse (poste Linux équipé d'AreaFse), AreaPec et le proxy CORS, vers un serveur local du test.
 */
public class AreaFseAreaPecProxyTest {

    private static MelsProcess mels;
    private static HttpServer serveur;
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void demarre() throws Exception {
        // Port 0 lets the system pick a free port; url reads the port that was actually bound.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            String recu = IOUtils.toString(echange.getRequestBody(), StandardCharsets.UTF_8);
            String chemin = echange.getRequestURI().getPath();
            // /areapec echoes the body, wrapped with the received Content-Type. /absent answers
            // 404 with a text and /vide answers 503 with nothing. Any other path answers 200 with
            // the method, the URI and the X-Jeton header.
            byte[] corps = ("/areapec".equals(chemin) ? "<reponse type='" + echange.getRequestHeaders().getFirst("Content-Type") + "'>" + recu + "</reponse>"
                    : "/absent".equals(chemin) ? "page absente" : "/vide".equals(chemin) ? ""
                    : echange.getRequestMethod() + " " + echange.getRequestURI() + " " + echange.getRequestHeaders().getFirst("X-Jeton")).getBytes(StandardCharsets.UTF_8);
            int code = "/absent".equals(chemin) ? 404 : "/vide".equals(chemin) ? 503 : 200;
            // A length of -1 tells HttpServer that there is no body, which the empty /vide reply
            // needs; 0 would mean a chunked body.
            echange.sendResponseHeaders(code, corps.length == 0 ? -1 : corps.length);
            echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
        // AreaFse « installé » dans un dossier du test : le démarrage sous Linux en déduit svLecteurConnected=true
        mels = new MelsProcess();
        File areaFse = new File(mels.home, "areafse");
        new File(areaFse, "conf").mkdirs();
        Files.write(new File(areaFse, "conf/areafse.properties").toPath(), "portHTTP=9".getBytes());
        Files.write(new File(areaFse, "areaFseCore.version").toPath(), "1.4.2".getBytes());
        Files.write(new File(mels.configDir(), "areaFseInstall.properties").toPath(), ("installDir=" + areaFse + "/").getBytes());
        // un poste dont le jeu de caractères par défaut n'est pas UTF-8
        mels.option("-Dareapec.url=" + url("/areapec"), "-Dfile.encoding=ISO-8859-1").start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
        serveur.stop(0);
    }

    private static String url(String chemin) {
        return "http://127.0.0.1:" + serveur.getAddress().getPort() + chemin;
    }

    private static JsonNode get(String route) throws Exception {
        return JSON.readTree(mels.get(route));
    }

    @Test
    public void areaFseControleLesVersionsSansInstallerSousLinux() throws Exception {
        String maj = "/areaFse/ctrlMaj?requete=" + URLEncoder.encode(StartTest.gzipBase64("{}"), "UTF-8");
        // Gives 0 only when areaFseVersion matches the version written at setup and
        // cryptoLibVersion is AJOUR; another version, or another crypto library value, gives -9.
        assertEquals(0, get(maj + "&cryptoLibVersion=AJOUR&areaFseVersion=1.4.2").get("errCode").asInt());
        JsonNode autreVersion = get(maj + "&cryptoLibVersion=AJOUR&areaFseVersion=1.5.0");
        assertEquals(-9, autreVersion.get("errCode").asInt());
        assertEquals("L'installation n'est pas gérée sur votre OS.", autreVersion.get("errLib").asText());
        assertEquals(-9, get(maj + "&cryptoLibVersion=6.0&areaFseVersion=AJOUR").get("errCode").asInt());
        assertEquals("{\"errCode\":0,\"errLib\":\"OK\"}", mels.get("/areaFse/start"));
    }

    @Test
    public void areaPecRenvoieLaReponseDuServeurEnXml() throws Exception {
        HttpURLConnection post = mels.connect("POST", "/areapecconnect");
        post.setDoOutput(true);
        post.getOutputStream().write(("requete=" + URLEncoder.encode("<demande>Père Noël</demande>", "UTF-8")).getBytes());
        JsonNode reponse = JSON.readTree(MelsProcess.body(post));
        assertEquals(0, reponse.get("errCode").asInt());
        // The server must receive text/xml in UTF-8 with the accented text intact, even though the
        // program's default charset is ISO-8859-1.
        assertEquals("<reponse type='text/xml; charset=UTF-8'><demande>Père Noël</demande></reponse>", reponse.get("xml").asText());
        // requête compressée (GET) : son texte UTF-8 arrive intact
        String compressee = mels.get("/areapecconnect?requete=" + URLEncoder.encode(StartTest.gzipBase64("<demande>Père Noël</demande>"), "UTF-8"));
        assertEquals("<reponse type='text/xml; charset=UTF-8'><demande>Père Noël</demande></reponse>", JSON.readTree(compressee).get("xml").asText());
    }

    @Test
    public void proxyCorsEnGetAvecEnTeteEtErreursHttp() throws Exception {
        String cible = "/corsProxy?callback=retour&headerName=X-Jeton&headerValue=abc&targetUrl=";
        String jsonp = mels.get(cible + URLEncoder.encode(url("/page?n=1"), "UTF-8"));
        // Strips the JSONP wrapper: the callback name with its parenthesis at the start, and the
        // last two characters at the end.
        JsonNode page = JSON.readTree(jsonp.substring("retour(".length(), jsonp.length() - 2));
        // The payload is the base64 of the target's body, here the echo line from the server.
        assertEquals("GET /page?n=1 abc", new String(Base64.getDecoder().decode(page.get("payload").asText()), StandardCharsets.UTF_8));

        JsonNode absent = get("/corsProxy?targetUrl=" + URLEncoder.encode(url("/absent"), "UTF-8"));
        // An HTTP error from the target becomes errCode, with the target's body as errLib; an
        // empty body gives an empty errLib.
        assertEquals(404, absent.get("errCode").asInt());
        assertEquals("page absente", absent.get("errLib").asText());
        JsonNode vide = get("/corsProxy?targetUrl=" + URLEncoder.encode(url("/vide"), "UTF-8"));
        assertEquals(503, vide.get("errCode").asInt());
        assertEquals("", vide.get("errLib").asText());
    }
}
