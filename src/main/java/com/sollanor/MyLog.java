/*
 * Supplies the one-line French descriptions that MyHandler logs before running a route, keyed by
 * the same exact paths as its route table.
 */
package com.sollanor;

import java.util.HashMap;
import java.util.Map;

public class MyLog {

    /**
     * A new HashMap is built on each call, once per routed request, so a caller may change it
     * without affecting later calls. A key missing here, such as "/restart", makes the handler log
     * a null message; adding a route means adding its path here with the same leading slash and
     * spelling.
     */
    public static Map<String, String> logMap() {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("/ready", "ready : détection local service");

        logMap.put("/config", "config : demande la configuration des imprimantes et des bacs");

        logMap.put("/signotec/sign", "signotec/sign : demande signature");
        logMap.put("/signotec/testPad", "signotec/testPad : test matériel de signature");

        logMap.put("/wacom/sign", "wacom/sign : demande signature");
        logMap.put("/wacom/testPad", "wacom/testPad : test matériel de signature");

        logMap.put("/nidek", "nidek : appel à Nidek");
        logMap.put("/nidekabort", "nidekabort : abandon Nidek");
        logMap.put("/nidekdir", "nidekdir : recherche du dossier Nidek");

        logMap.put("/scannerConfig", "scannerConfig : demande la configuration des scanners");
        logMap.put("/scanImage", "scanImage : demande le scan d'un document");

        logMap.put("/print", "print : demande d'impression");

        logMap.put("/lireCarte", "lireCarte : lecture carte Vitale (Kit API Vitale)");
        logMap.put("/lireCarteBeid", "lireCarteBeid : lecture carte d'identité Belge");

        logMap.put("/assistance", "assistance : ouvre le logiciel d'assistance");
        logMap.put("/update/assistance", "update/assistance : demande de mise à jour de l'assistance");

        logMap.put("/areapecconnect", "areapecconnect : demande de prise en charge PEC");

        logMap.put("/update", "update : demande de mise à jour local service");

        logMap.put("/putfiletolocalnetwork", "putfiletolocalnetwork : écrit un fichier");
        logMap.put("/getfilefromlocalnetwork", "getfilefromlocalnetwork : récupère un fichier");

        logMap.put("/startActivisu", "startActivisu : lance Activisu");
        logMap.put("/startMeyefit", "startMeyefit : lance Meye Fit Mirror");
        logMap.put("/startCodirlog", "startCodirlog : lance Codirlog");
        logMap.put("/startCodirlog2", "startCodirlog2 : lance Codirlog2");
        logMap.put("/startWinfit", "startWinfit : lance WinFit");

        logMap.put("/stop", "stop : arrêt du local service");

        logMap.put("/onPostFile", "onPostFile : envoi d'un fichier vers EasyPlug");
        logMap.put("/onEasyPlugResponse", "onEasyPlugResponse : récupère réponse d'EasyPlug");

        logMap.put("/svNfcRead", "svNfcRead : lecture ApCV en Nfc");

        logMap.put("/corsProxy", "corsProxy : défini la valeur");

        logMap.put("/kapnlink/sign", "kapnlink/sign : demande signature");

        logMap.put("/areaFse/ctrlMaj", "areaFse/ctrlMaj : mise à jour AreaFse et/ou Cryptolib");
        logMap.put("/areaFse/start", "areaFse/start : démarre AreaFse");

        logMap.put("/svLireQRCode", "svLireQRCode : lecture QRCode ApCV en USB COM");

        return logMap;
    }
}
