/*
 * Exercises the update and assistance routes of a separately launched program against a local HTTP
 * server that serves files from a temporary directory. The class setup starts that server and
 * prepares one program with an assistance setting, a hosts file and a PATH that starts with
 * stubs/bin. Before starting it, the setup leaves a resume file in its home so the start-up resume
 * can be checked. Tests publish a version file into the directory, call a route, and read the part
 * of the program's log written during the call. Meanwhile the server records every requested path
 * in demandes, so tests can check whether anything was downloaded.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * /update, /assistance et /update/assistance, par le main, avec un serveur de mise à jour local
 * et les stand-ins de stubs/bin (command, teamviewer) sur le PATH.
 */
public class MiseAJourEtAssistanceTest {

    /**
     * Written into the resume file before start-up and later sent as the version, where the route
     * must answer errCode 0.
     */
    private static final String INSTALLEE = "Spéciale"; // version d'assistance quand le réglage « assistance » est donné

    /**
     * Root of the served files: a request path such as /media/x maps to depot/media/x.
     */
    private static File depot;
    private static HttpServer serveur;
    /**
     * Synchronized because the server's handler thread appends while test threads read; tests
     * compare its size before and after a call.
     */
    private static final List<String> demandes = Collections.synchronizedList(new ArrayList<>());
    private static MelsProcess mels;
    /**
     * Resume file whose removal by start-up is checked in miseAJourDeLAssistance.
     */
    private static File relance;

    @BeforeClass
    public static void demarre() throws Exception {
        depot = Files.createTempDirectory("depot").toFile();
        new File(depot, "media").mkdir();
        // Port 0 picks a free port; the backlog 0 leaves the system default.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", exchange -> {
            File fichier = new File(depot, exchange.getRequestURI().getPath());
            demandes.add(exchange.getRequestURI().getPath());
            byte[] contenu = fichier.isFile() ? Files.readAllBytes(fichier.toPath()) : new byte[0];
            // A missing file gives 404 with length -1, meaning no body; an existing one gives 200
            // with its exact length.
            exchange.sendResponseHeaders(fichier.isFile() ? 200 : 404, fichier.isFile() ? contenu.length : -1);
            exchange.getResponseBody().write(contenu);
            exchange.close();
        });
        serveur.start();
        Properties config = new Properties();
        config.setProperty("assistance", "teamviewer");
        // lance only configures; the start comes after the resume file is written, since the
        // program looks for it at start-up.
        mels = lance(config);
        // reprise au démarrage d'une mise à jour d'assistance : la version déjà installée la termine
        relance = new File(mels.home, "ls_update_assistance.txt");
        Files.write(relance.toPath(), INSTALLEE.getBytes(StandardCharsets.UTF_8));
        mels.start();
    }

    /**
     * Returns an unstarted process; callers must call start.
     */
    static MelsProcess lance(Properties config) throws IOException {
        MelsProcess p = new MelsProcess(config);
        // le téléchargement d'assistance (adresse fixe du code) aboutit sur ce poste
        File hosts = new File(p.home, "hosts");
        // The hosts file maps the names it lists, including this machine's host name, to
        // 127.0.0.1.
        Files.write(hosts.toPath(), ("127.0.0.1 localhost update.vendor.example " + InetAddress.getLocalHost().getHostName() + "\n").getBytes());
        // updateServer needs the trailing slash so paths append cleanly, jdk.net.hosts.file makes
        // the JVM resolve names from the file above, and putting stubs/bin first in PATH means the
        // commands placed there are found before any system ones.
        return p.option("-Dreflex.mels.updateServer=http://127.0.0.1:" + serveur.getAddress().getPort() + "/",
                "-Djdk.net.hosts.file=" + hosts, "-Dfile.encoding=UTF-8")
                .env("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    }

    @AfterClass
    public static void arrete() throws Exception {
        // The program is closed before the server it downloads from is stopped.
        mels.close();
        serveur.stop(0);
    }

    static void publie(String versions) throws IOException {
        // One platform=version pair per line, overwritten on each call.
        Files.write(new File(depot, "MyEasyLocalService.txt").toPath(), versions.getBytes(StandardCharsets.UTF_8));
    }

    /** Ce que le programme a journalisé (les notifications de la barre des tâches y sont) pendant l'appel. */
    static String journalPendant(MelsProcess p, String route) throws IOException {
        File journal = new File(p.configDir(), "mels.log");
        int debut = (int) journal.length();
        String reponse = p.get(route);
        assertTrue(reponse, reponse.isEmpty() || reponse.contains("\"errCode\":0"));
        byte[] tout = Files.readAllBytes(journal.toPath());
        return new String(tout, debut, tout.length - debut, StandardCharsets.UTF_8);
    }

    @Test
    public void uneMiseAJourTrouveeEstTelechargeeEtLancee() throws Exception {
        File marque = new File(depot, "installe.txt");
        // The script writes its own path ($0) into the marker, so the test can see both that it
        // ran and from where.
        String installeur = "#!/bin/sh\necho \"$0\" > " + marque + "\n"; // moins d'un Ko
        Files.write(new File(depot, "media/MyEasyLocalService-installer-3.0.1.bsx").toPath(), installeur.getBytes());
        publie("windows=9.9.9\nmacos=9.9.8\nlinux=3.0.1\n");
        String journal = journalPendant(mels, "/update");
        assertTrue(journal, journal.contains("Téléchargement de la version : 3.0.1") && journal.contains("Lancement de l'installation"));
        // Waits up to 10 s (100 × 100 ms) because the installer runs after the route has answered.
        for (int i = 0; i < 100 && !marque.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(journal, marque.exists());
        // The program ran a copy in its home whose name starts with the installer name followed by
        // '-'.
        assertTrue(new String(Files.readAllBytes(marque.toPath())).contains(new File(mels.home, "MyEasyLocalService-installer-3.0.1-").getPath()));

        // versions comparées nombre à nombre (10 > 9 > 3), et la version demandée par MEO sans fichier de version
        publie("linux=9.0.0\n");
        // With linux=9.0.0 published, the requested 10.0.0 is still the one downloaded.
        assertTrue(journalPendant(mels, "/update?askedByMeo=10.0.0").contains("Téléchargement de la version : 10.0.0"));
        new File(depot, "MyEasyLocalService.txt").delete();
        // Without any version file, the version asked for alone is enough.
        assertTrue(journalPendant(mels, "/update?askedByMeo=10.0.0").contains("Téléchargement de la version : 10.0.0"));
    }

    @Test
    public void sansVersionPlusRecenteRienNEstTelecharge() throws Exception {
        // Only requests made after this point are checked for /media/ downloads.
        int avant = demandes.size();
        publie("windows=9.9.9\nlinux=3.0.0\n");
        assertTrue(journalPendant(mels, "/update").contains("Vous avez déjà la dernière version."));
        publie("linux=2.9.9\n");
        assertTrue(journalPendant(mels, "/update").contains("Votre version est plus récente que la dernière version disponible."));
        new File(depot, "MyEasyLocalService.txt").delete();
        assertTrue(journalPendant(mels, "/update").contains("Impossible de déterminer la version à télécharger."));
        assertFalse(demandes.toString(), demandes.subList(avant, demandes.size()).toString().contains("/media/"));
    }

    @Test
    public void enInfogeranceLaRouteNeFaitRien() throws Exception {
        Properties config = new Properties();
        config.setProperty("infogerance", "true");
        // A second program with its own settings, closed by try-with-resources.
        try (MelsProcess infogere = lance(config).start()) {
            publie("linux=3.0.1\n");
            int avant = demandes.size();
            assertEquals("", infogere.get("/update"));
            // An unchanged request count shows the server was not even asked for the version file.
            assertEquals(avant, demandes.size());
        }
    }

    @Test
    public void assistanceLanceTeamviewer() throws Exception {
        assertTrue(journalPendant(mels, "/assistance").contains("teamviewer : assistance ouverte"));
    }

    @Test
    public void miseAJourDeLAssistance() throws Exception {
        // The setup wrote this file before start-up, so its absence shows the resume ran.
        assertFalse("la reprise au démarrage doit effacer le fichier", relance.exists());
        String installee = mels.get("/update/assistance?version=" + URLEncoder.encode(INSTALLEE, "UTF-8"));
        assertTrue(installee, installee.contains("\"errCode\":0"));
        // autre version : le téléchargement et l'installation sont pour Windows et macOS
        String autre = mels.get("/update/assistance?version=15.2");
        assertTrue(autre, autre.contains("\"errCode\":-1"));
    }
}
