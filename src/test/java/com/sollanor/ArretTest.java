package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Un poste Linux sans AreaFse, puis /restart et /stop (le dernier test arrête le programme).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArretTest {

    private static MelsProcess mels;

    @BeforeClass
    public static void demarre() throws Exception {
        mels = new MelsProcess().start();
    }

    @AfterClass
    public static void arrete() throws Exception {
        mels.close();
    }

    @Test
    public void areaFseSansLecteurRepondMoinsUn() throws Exception {
        String reponse = mels.get("/areaFse/ctrlMaj?cryptoLibVersion=AJOUR&areaFseVersion=AJOUR&requete=" + URLEncoder.encode(StartTest.gzipBase64("{}"), "UTF-8"));
        assertEquals("{\"errCode\":-1,\"errLib\":\"Poste non équipé de lecteur de carte CPS et Vitale\"}", reponse);
    }

    @Test
    public void stopMeoinstallerArreteLeProgramme() throws Exception {
        // /restart ne fait rien hors Windows ; /stop n'arrête que pour meoinstaller
        assertEquals("", mels.get("/restart"));
        assertEquals("", mels.get("/stop?requete=autre"));
        HttpURLConnection page = mels.connect("GET", "/stop?requete=meoinstaller");
        // A cross-site page request must not stop the program, and /ready still answers
        // afterwards.
        page.setRequestProperty("Sec-Fetch-Site", "cross-site"); // appel d'une page web
        MelsProcess.body(page);
        assertTrue(mels.get("/ready").contains("\"errCode\":0"));
        try {
            mels.get("/stop?requete=meoinstaller");
        } catch (java.io.IOException sansReponse) {
            // le programme se termine pendant la requête
        }
        // l'arrêt de Jetty attend jusqu'à 30 s le fil de la requête, bloqué dans System.exit
        assertTrue(mels.output(), mels.waitFor(60));
        // The program must exit normally, with code 0.
        assertEquals(0, mels.exitValue());
    }
}
