/*
 * Tests the program through its HTTP routes while it runs in its own JVM, started by MelsProcess:
 * copying a document to an SMB share or a local folder, sending job files to an upload endpoint, a
 * file-exchange folder handshake, launching named programs, and a post-file round trip with a
 * callback. An in-process HttpServer on a free port plays the remote side. Its /document serves a
 * fixed text, /upload parses multipart bodies into maps kept in envois, and /easyplug answers and
 * then calls back the url it was given. Class setup must have started both processes, and the
 * share directory must exist and be writable by the test user.
 */
package com.sollanor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Partage réseau (le Samba de .ci/run), échange Nidek, programmes locaux et EasyPlug, par HTTP.
 */
public class FichiersEtProgrammesTest {

    /** Le partage //127.0.0.1/partage de .ci/smb.conf, utilisateur mels. */
    private static final File PARTAGE = new File("/srv/mels-partage");
    /**
     * SMB root of the share: a file name is appended to make a copy target, and the bare URL is
     * the source folder for /getfilefromlocalnetwork.
     */
    private static final String SMB = "smb://127.0.0.1/partage/";
    /**
     * Request texts are newline-separated key=value lines, so this starts with a newline to follow
     * whatever line was appended before it.
     */
    private static final String COMPTE = "\nlogin=mels\npassword=mels";
    private static final String DOCUMENT = "contenu du document\n";
    /**
     * Per multipart part, group 1 is the field name, group 2 the optional file name and group 3
     * the content, which runs lazily up to the first CRLF followed by the boundary dashes. Other
     * header lines are skipped up to the blank line, and DOTALL lets the content span several
     * lines.
     */
    private static final Pattern PARTIE = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);

    private static MelsProcess mels;
    private static File dossier;
    private static HttpServer meo;
    /**
     * Cached pool, so a blocked handler never holds up the next request: with HttpServer's default
     * dispatcher thread, the first /easyplug handler would wait on the latch while the second
     * request could not be dispatched. The tests also submit their own blocking calls to this
     * pool.
     */
    private static final ExecutorService taches = Executors.newCachedThreadPool();
    /** Les envois reçus par /upload : champ → valeur, "nomFichier" → le nom de la partie fichier. */
    private static final List<Map<String, String>> envois = new CopyOnWriteArrayList<>();
    /** EasyPlug ne rappelle qu'une fois reçues les deux demandes du test EasyPlug. */
    private static final CountDownLatch demandesEasyPlug = new CountDownLatch(2);

    @BeforeClass
    public static void demarre() throws Exception {
        // start() returns only once the program's /ready route reports errCode 0.
        mels = new MelsProcess().start();
        dossier = new File(mels.home, "essai");
        // MEO : sert le document et reçoit les envois ; EasyPlug : rappelle l'url donnée avec le fichier traité
        meo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        meo.createContext("/document", ex -> repond(ex, DOCUMENT));
        meo.createContext("/upload", ex -> {
            Map<String, String> champs = new HashMap<>();
            // The raw query is kept so tests can check that parameters carried by the upload URL
            // itself reach the server.
            champs.put("query", ex.getRequestURI().getRawQuery());
            Matcher m = PARTIE.matcher(IOUtils.toString(ex.getRequestBody(), UTF_8));
            while (m.find()) {
                // A repeated field name keeps the value of its last part.
                champs.put(m.group(1), m.group(3));
                if (m.group(2) != null) {
                    champs.put("nomFichier", m.group(2));
                }
            }
            envois.add(champs);
            // The reply's fileId is the hash of the uploaded content, so a test can compute the
            // expected id from the content alone.
            repond(ex, "recu\nfileId:" + identifiant(champs.get("fileupload")) + "\n");
        });
        meo.createContext("/easyplug", ex -> {
            Map<String, String> q = new HashMap<>();
            // Each pair is split at its first '=', and only the value is URL-decoded.
            for (String p : ex.getRequestURI().getRawQuery().split("&")) {
                q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
            }
            // The program sends the file as Base64 text, which is decoded here before the
            // callback.
            String recu = new String(Base64.getDecoder().decode(IOUtils.toString(ex.getRequestBody(), UTF_8)), UTF_8);
            // The answer goes out before the wait, so the program's request to this route returns
            // while the callback is still pending.
            repond(ex, "");
            demandesEasyPlug.countDown();
            try {
                // Neither request calls back until both have arrived, which forces the two
                // /onPostFile calls to overlap in the program. The wait gives up after 10 seconds,
                // and once the count has reached zero, later requests such as EQ9's do not wait at
                // all.
                demandesEasyPlug.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            HttpURLConnection retour = (HttpURLConnection) new URL(q.get("url")).openConnection();
            retour.setDoOutput(true);
            retour.setRequestProperty("Content-Type", "text/plain");
            // The callback body is Base64 of a first line made of cmd and file, followed by the
            // received text in upper case. For example, cmd=lire and file=EQ7.oma give "EASYPLUG
            // lire EQ7.oma\n" followed by the upper-cased DOCUMENT.
            retour.getOutputStream().write(Base64.getEncoder().encode(("EASYPLUG " + q.get("cmd") + " " + q.get("file") + "\n" + recu.toUpperCase()).getBytes(UTF_8)));
            // Reading the response code sends the request and waits for the program's answer.
            retour.getResponseCode();
        });
        meo.setExecutor(taches);
        meo.start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        meo.stop(0);
        // stop(0) does not wait for open exchanges, and shutdownNow interrupts pool threads,
        // including a handler still waiting on the latch.
        taches.shutdownNow();
        mels.close();
    }

    @Test
    public void copieDuDocumentVersLePartageEtUnDossier() throws Exception {
        FileUtils.cleanDirectory(PARTAGE);
        // Prefix shared by the request texts; each caller appends its own target after
        // "targetURL=".
        String source = "sourceURL=" + meo("/document") + "\ntargetURL=";
        assertTrue(post("/putfiletolocalnetwork", "requete", source + SMB + "copie.txt" + COMPTE).contains("\"errCode\":0"));
        assertEquals(DOCUMENT, FileUtils.readFileToString(new File(PARTAGE, "copie.txt"), UTF_8));

        File locale = new File(dossier, "copie.txt");
        File ancien = new File(dossier, "ancien.txt");
        File garde = new File(mels.home, "garde.txt");
        FileUtils.write(ancien, "ancien", UTF_8);
        FileUtils.write(garde, "hors du dossier de la cible", UTF_8);
        // A file: target together with a fileToDelete inside the target's own folder: the test
        // expects the copy to be made and the old file removed.
        assertTrue(post("/putfiletolocalnetwork", "requete", source + "file:" + locale + "\nfileToDelete=" + ancien).contains("\"errCode\":0"));
        assertEquals(DOCUMENT, FileUtils.readFileToString(locale, UTF_8));
        assertFalse(ancien.exists());
        // garde lies in the home folder, outside the target's folder. Only its survival is
        // checked, not the response.
        post("/putfiletolocalnetwork", "requete", source + "file:" + locale + "\nfileToDelete=" + garde);
        assertTrue(garde.exists());

        // A wrong password must give errCode -11 and leave no file on the share.
        String refus = post("/putfiletolocalnetwork", "requete", source + SMB + "refus.txt\nlogin=mels\npassword=faux");
        assertTrue(refus, refus.contains("\"errCode\":-11"));
        assertFalse(new File(PARTAGE, "refus.txt").exists());
    }

    @Test
    public void envoiDesTravauxDuPartageEtDUnDossier() throws Exception {
        FileUtils.cleanDirectory(PARTAGE);
        envois.clear();
        // Six files have no _UMSJOB line and two have one, so only two uploads are expected.
        for (int i = 1; i <= 6; i++) {
            FileUtils.write(new File(PARTAGE, "vide" + i + ".job"), "sans travail\n", UTF_8);
        }
        FileUtils.write(new File(PARTAGE, "t1.job"), "_UMSJOB=1\nNOM=A\n", UTF_8);
        FileUtils.write(new File(PARTAGE, "t2.job"), "_UMSJOB=2\nNOM=B\n", UTF_8);
        // The field=patient:123 line is expected to become a multipart field patient with value
        // 123.
        String requete = "sourceURL=" + SMB + "\nsourceFilter=*.job\ntargetURL=" + meo("/upload") + COMPTE + "\nfield=patient:123";
        String reponse = post("/getfilefromlocalnetwork", "requete", requete);
        // une réponse par travail envoyé, même si un fichier sans travail est lu avant
        assertTrue(reponse, reponse.contains("\"errCode\":0") && reponse.contains("fileId:" + identifiant("_UMSJOB=1\nNOM=A\n")));
        assertEquals(2, envois.size());
        for (Map<String, String> envoi : envois) {
            assertEquals("123", envoi.get("patient"));
            assertEquals(envoi.get("nomFichier"), envoi.get("filename"));
            // charAt(1) of "t1.job" is '1', so this pairs each upload with its own file's content.
            assertTrue(envoi.get("fileupload").startsWith("_UMSJOB=" + envoi.get("nomFichier").charAt(1)));
        }
        // Eight files minus the two jobs sent leaves six.
        assertEquals(6, PARTAGE.list().length); // les travaux envoyés sont effacés

        envois.clear();
        FileUtils.write(new File(dossier, "local.job"), "_UMSJOB=3\n", UTF_8);
        // Local source folder given with a trailing slash, and a filter naming one file exactly;
        // no credentials are needed.
        requete = "sourceURL=file:" + dossier + "/\nsourceFilter=local.job\ntargetURL=" + meo("/upload");
        reponse = post("/getfilefromlocalnetwork", "requete", requete);
        // The program's response embeds the /upload reply text, with its newline escaped as \n in
        // the JSON.
        assertTrue(reponse, reponse.contains("\"errCode\":0,\"errLib\":\"OK\",\"reponse\":\"recu\\nfileId:"));
        assertEquals("local.job", envois.get(0).get("filename"));
        assertEquals("_UMSJOB=3\n", envois.get(0).get("fileupload"));
    }

    @Test
    public void nidekRendLesMesuresDuFichierReponse() throws Exception {
        File entree = new File(dossier, "nidek/entree");
        File sortie = new File(dossier, "nidek/sortie");
        String dossiers = "&inputDir=" + entree + "&outputDir=" + sortie;
        // The program is expected to create both exchange folders.
        mels.get("/nidekdir?" + dossiers);
        assertTrue(entree.isDirectory() && sortie.isDirectory());

        // /nidek blocks until the answer file appears, so it runs on the pool. The '+' characters
        // are spaces in the query, and the assertion below expects each space-separated pair on
        // its own line.
        Future<String> mesure = taches.submit(() -> mels.get("/nidek?fileName=m.txt&threadName=nidek-1&fileContent=PATIENT=12+CMD=REF" + dossiers));
        // attend never fails on its own: if the file never appears, the next line fails.
        attend(() -> new File(entree, "m.txt").exists());
        assertEquals(Arrays.asList("PATIENT=12", "CMD=REF"), Files.readAllLines(new File(entree, "m.txt").toPath()));
        File ecrit = new File(entree, "ecrit");
        FileUtils.write(ecrit, "SPH=-1.25\nCYL=-0.50\nAX=90\nADD=2.00\nIPD=63\n", UTF_8);
        // The answer is written under another name first and then renamed into sortie, so the
        // program sees it appear complete in one step. prvm and prva are absent from it, so they
        // come back null.
        assertTrue(ecrit.renameTo(new File(sortie, "m.txt")));
        String reponse = mesure.get(30, TimeUnit.SECONDS);
        assertTrue(reponse, reponse.contains("\"sph\":\"-1.25\",\"cyl\":\"-0.50\",\"axe\":\"90\",\"add\":\"2.00\",\"prvm\":null,\"prva\":null,\"ipd\":\"63\""));
        // The program is expected to delete the answer file once it has read it.
        assertFalse(new File(sortie, "m.txt").exists());

        Future<String> abandon = taches.submit(() -> mels.get("/nidek?fileName=m2.txt&threadName=nidek-2&fileContent=X=1" + dossiers));
        attend(() -> new File(entree, "m2.txt").exists());
        // Aborting by threadName should release the pending call with null measures.
        mels.get("/nidekabort?threadName=nidek-2");
        assertTrue(abandon.get(10, TimeUnit.SECONDS).contains("\"sph\":null"));

        // un nom de fichier qui sort du dossier d'échange est refusé
        assertTrue(mels.get("/nidek?fileName=../../hors.txt&threadName=nidek-3&fileContent=SPH=9" + dossiers).contains("\"sph\":null"));
    }

    @Test
    public void lesRoutesLancentLeProgrammeNommeEtCodirlog2RendSaSortie() throws Exception {
        File programmes = new File(dossier, "programmes");
        programmes.mkdirs();
        String[][] routes = {{"/startActivisu", "IVS.exe"}, {"/startMeyefit", "pdm.exe"}, {"/startCodirlog", "CALG3Runner.exe"}, {"/startWinfit", "winfit.exe"}};
        for (String[] route : routes) {
            File programme = new File(programmes, route[1]);
            // Each script writes its arguments, each followed by '|', to a .lance file next to
            // itself. If its first argument is an existing file, it also copies that file
            // upper-cased into its second argument. For example, --patient and "42 ans" give
            // "--patient|42 ans|", which shows the space stays inside one argument.
            FileUtils.write(programme, "#!/bin/sh\nprintf '%s|' \"$@\" > \"$0.lance\"\n[ -f \"$1\" ] && tr a-z A-Z < \"$1\" > \"$2\"\n", UTF_8);
            programme.setExecutable(true);
        }
        for (String[] route : routes) {
            String reponse = post(route[0], "requete", "path=" + programmes + "/\nargs[]=--patient\nargs[]=42 ans");
            assertTrue(route[0] + reponse, reponse.contains("\"errCode\":0"));
            File lance = new File(programmes, route[1] + ".lance");
            // The routes start the program without waiting, so the test polls for its trace file.
            attend(lance::exists);
            assertEquals("--patient|42 ans|", FileUtils.readFileToString(lance, UTF_8));
        }

        String data = Base64.getEncoder().encodeToString("fiche codirlog\n".getBytes(UTF_8));
        String reponse = post("/startCodirlog2", "basePath", programmes.getPath(), "inputDir", "entree", "outputDir", "sortie", "filename", "f.txt", "data", data);
        // Only the script's upper-casing step yields this content, so the program must pass the
        // input file first and the output file second, then return the output in Base64.
        assertTrue(reponse, reponse.contains("\"content\":\"" + Base64.getEncoder().encodeToString("FICHE CODIRLOG\n".getBytes(UTF_8)) + "\""));
        // A base path with no program in it must give errCode 100, and a GET must give 405.
        assertTrue(post("/startCodirlog2", "basePath", dossier + "/rien", "inputDir", "e", "outputDir", "s", "filename", "f", "data", data).contains("\"errCode\":100"));
        assertTrue(mels.get("/startCodirlog2").contains("\"errCode\":405"));
    }

    @Test
    public void easyPlugTraiteLeDocumentEtLeRetourVaAMeo() throws Exception {
        envois.clear();
        // deux demandes en même temps, chacune avec son url de dépôt qui porte ses propres paramètres ; l'url de retour d'EQ8 aussi
        List<Future<String>> reponses = new ArrayList<>();
        for (String eq : new String[] {"EQ7", "EQ8"}) {
            // The lambda captures eq per iteration. Only EQ8's return URL carries its own query,
            // ?source=meo.
            reponses.add(taches.submit(() -> mels.get("/onPostFile?jSessionId=S1&equipementId=" + eq + "&cmd=lire&file=" + eq + ".oma&downloadUrl=" + enc(meo("/document"))
                    + "&uploadUrl=" + enc(meo("/upload?dossier=" + eq + "&type=oma")) + "&url=" + enc(meo("/easyplug")) + "&returnUrl=" + enc("http://127.0.0.1:" + mels.port + "/onEasyPlugResponse" + ("EQ8".equals(eq) ? "?source=meo" : "")))));
        }
        for (int i = 0; i < 2; i++) {
            String eq = "EQ" + (7 + i);
            String retour = "EASYPLUG lire " + eq + ".oma\n" + DOCUMENT.toUpperCase();
            String reponse = reponses.get(i).get(30, TimeUnit.SECONDS);
            assertTrue(reponse, reponse.contains("\"status\":\"OK\",\"fileId\":\"" + identifiant(retour) + "\""));
            // The two requests finish in any order, so each upload is found by its content rather
            // than by position.
            Map<String, String> envoi = envois.stream().filter(e -> retour.equals(e.get("fileupload"))).findFirst().get();
            assertEquals(eq, envoi.get("equipementId"));
            assertEquals("dossier=" + eq + "&type=oma", envoi.get("query"));
            assertEquals("easyPlug-retour.oma", envoi.get("nomFichier"));
        }
        // MEO refuse le dépôt : la demande répond quand même, sans fileId
        Future<String> refus = taches.submit(() -> mels.get("/onPostFile?jSessionId=S1&equipementId=EQ9&cmd=lire&file=EQ9.oma&downloadUrl=" + enc(meo("/document"))
                + "&uploadUrl=" + enc(meo("/refus")) + "&url=" + enc(meo("/easyplug")) + "&returnUrl=" + enc("http://127.0.0.1:" + mels.port + "/onEasyPlugResponse")));
        assertTrue(refus.get(30, TimeUnit.SECONDS).contains("\"fileId\":null"));
    }

    private static String identifiant(String contenu) {
        // Hex of String.hashCode, shared by the /upload handler and the assertions; "a" has hash
        // 97, which gives "61".
        return Integer.toHexString(contenu.hashCode());
    }

    private static String meo(String chemin) {
        return "http://127.0.0.1:" + meo.getAddress().getPort() + chemin;
    }

    private static String enc(String texte) throws IOException {
        // Form/query encoding, where a space becomes '+'.
        return URLEncoder.encode(texte, "UTF-8");
    }

    private static void repond(HttpExchange ex, String texte) throws IOException {
        byte[] corps = texte.getBytes(UTF_8);
        // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(200, corps.length == 0 ? -1 : corps.length);
        ex.getResponseBody().write(corps);
        ex.close();
    }

    /**
     * Takes name/value pairs in turn and posts them form-encoded. The body is read even for error
     * statuses, so tests can inspect errCode.
     */
    private static String post(String route, String... paires) throws IOException {
        HttpURLConnection c = mels.connect("POST", route);
        c.setDoOutput(true);
        StringBuilder corps = new StringBuilder();
        for (int i = 0; i < paires.length; i += 2) {
            corps.append(i == 0 ? "" : "&").append(paires[i]).append('=').append(enc(paires[i + 1]));
        }
        c.getOutputStream().write(corps.toString().getBytes(UTF_8));
        return MelsProcess.body(c);
    }

    private static void attend(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for at most 20 seconds, then returns without failing; the caller's
        // next assertion reports a timeout.
        long limite = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < limite) {
            Thread.sleep(100);
        }
    }
}
