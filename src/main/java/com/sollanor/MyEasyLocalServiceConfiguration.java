/*
 * Keeps the station settings in a shared singleton as two Properties sets: the saved set, loaded
 * from the file in the configuration folder, and a pending set that the setters change. Getters
 * read only the saved set, so a new value appears only after commit writes the pending set to the
 * file and copies it over. hasChanged tells whether the two sets differ. getConfigDir creates the
 * folder when it is first needed.
 */
package com.sollanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Configuration du poste, stockée dans le fichier config.properties du dossier de configuration.
 * Les setters préparent une valeur ; les getters rendent la valeur enregistrée jusqu'au commit().
 */
public class MyEasyLocalServiceConfiguration {

    private static final Logger logger = Logger.getLogger(MyEasyLocalServiceConfiguration.class);

    private static final String CONFIG_FILE = "config.properties";

    private static MyEasyLocalServiceConfiguration instance;

    /**
     * Values as last loaded or committed; every getter reads from here.
     */
    private final Properties enregistree = new Properties();
    /**
     * Pending values, a copy of the saved set at start; only set and commit touch it afterwards.
     */
    private final Properties modifiee = new Properties();

    private MyEasyLocalServiceConfiguration() {
        File fichier = new File(getConfigDir(), CONFIG_FILE);
        // A missing file or a read error leaves the saved set empty, so the getters return their
        // defaults; the error is only logged.
        if (fichier.exists()) {
            try (InputStream is = new FileInputStream(fichier)) {
                enregistree.load(is);
            } catch (IOException ioe) {
                logger.error("Erreur lors du chargement de la configuration " + fichier.getAbsolutePath(), ioe);
            }
        }
        modifiee.putAll(enregistree);
    }

    public static synchronized MyEasyLocalServiceConfiguration getInstance() {
        if (instance == null) {
            instance = new MyEasyLocalServiceConfiguration();
        }
        return instance;
    }

    /**
     * @return le dossier de configuration et des journaux, terminé par un séparateur
     */
    public static String getConfigDir() {
        File dossier = new File(System.getProperty("user.home"), "." + MyEasyLocalService.APPLICATION_NAME);
        // A creation failure is only logged and the path is returned anyway.
        if (!dossier.exists() && !dossier.mkdirs()) {
            logger.error("Impossible de créer le dossier de configuration " + dossier.getAbsolutePath());
        }
        return dossier.getAbsolutePath() + File.separator;
    }

    public boolean hasChanged() {
        return !modifiee.equals(enregistree);
    }

    /**
     * The file is written first; if storing throws, the saved set keeps its old values and
     * hasChanged stays true.
     */
    public synchronized void commit() throws IOException {
        try (OutputStream os = new FileOutputStream(new File(getConfigDir(), CONFIG_FILE))) {
            modifiee.store(os, MyEasyLocalService.APPLICATION_NAME);
        }
        enregistree.clear();
        enregistree.putAll(modifiee);
    }

    private void set(String clef, Object valeur) {
        // A null value removes the key, so the matching getter falls back to its default.
        if (valeur == null) {
            modifiee.remove(clef);
        } else {
            modifiee.setProperty(clef, valeur.toString());
        }
    }

    public int getPort() {
        // Defaults to 9000 when the key is absent, and a stored non-numeric value makes parseInt
        // throw NumberFormatException; after setPort(8080) this still returns the old value until
        // commit.
        return Integer.parseInt(enregistree.getProperty("port", "9000"));
    }

    public void setPort(int port) {
        set("port", port);
    }

    public boolean isAutoCloseScanWindow() {
        // An absent key parses as false.
        return Boolean.parseBoolean(enregistree.getProperty("autoCloseScanWindow"));
    }

    public void setAutoCloseScanWindow(boolean autoCloseScanWindow) {
        set("autoCloseScanWindow", autoCloseScanWindow);
    }

    public boolean isInfogerance() {
        return Boolean.parseBoolean(enregistree.getProperty("infogerance"));
    }

    public void setInfogerance(boolean infogerance) {
        set("infogerance", infogerance);
    }

    public String getAssistance() {
        return enregistree.getProperty("assistance");
    }

    public void setAssistance(String assistance) {
        set("assistance", assistance);
    }

    /**
     * @return null tant que la présence d'un lecteur n'est pas connue
     */
    public Boolean isSvLecteurConnected() {
        String valeur = enregistree.getProperty("svLecteurConnected");
        // Three states: null when the key was never stored, otherwise the stored true or false.
        return valeur == null ? null : Boolean.valueOf(valeur);
    }

    public void setSvLecteurConnected(Boolean svLecteurConnected) {
        set("svLecteurConnected", svLecteurConnected);
    }

    public String getSvNfcReader() {
        return enregistree.getProperty("svNfcReader");
    }

    public void setSvNfcReader(String svNfcReader) {
        set("svNfcReader", svNfcReader);
    }

    public String getSvPortCom() {
        return enregistree.getProperty("svPortCom");
    }

    public void setSvPortCom(String svPortCom) {
        set("svPortCom", svPortCom);
    }

    /**
     * @return le délai d'attente d'une carte NFC, en secondes
     */
    public int getSvNfcTimeout() {
        // Defaults to 10 seconds when the key is absent.
        return Integer.parseInt(enregistree.getProperty("svNfcTimeout", "10"));
    }

    public void setSvNfcTimeout(int svNfcTimeout) {
        set("svNfcTimeout", svNfcTimeout);
    }

    @Override
    public String toString() {
        // Copied into a TreeMap so that the keys print in sorted order.
        return new java.util.TreeMap<>(enregistree).toString();
    }
}
