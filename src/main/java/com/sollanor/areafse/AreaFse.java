/*
 * Starts, stops, installs and updates the local AreaFse service on Windows and macOS, and reports
 * each outcome as an error code and label in an AbstractResponse. Starting reads the HTTP port
 * from conf/areafse.properties under the directory given by getAreaFseDir, probes the service over
 * HTTP, launches it through a batch file or a macOS app bundle, then polls until it answers.
 * Installing or updating stops any running instance, takes a lock file, downloads and unzips the
 * CryptoLib and AreaFse archives into an installation subfolder, copies files into place and
 * restarts the service. The isMelsMenu flag, set only by the constructor that takes a tray icon,
 * decides whether Swing dialogs are shown or results are only returned. The configuration
 * singleton holds the tri-state svLecteurConnected flag that gates both the start and the install
 * paths.
 */
package com.sollanor.areafse;

import com.fasterxml.jackson.databind.JsonNode;
import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyTrayIcon;
import com.sollanor.MyUtil;
import com.sollanor.business.AbstractResponse;
import com.sollanor.business.AssistanceResponse;
import com.sun.jna.Platform;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Application de gestion d'areaFse : démarrage, installation et mise à jour
 */
public class AreaFse {

    private static final Logger logger = Logger.getLogger(AreaFse.class);

    /**
     * Loaded with getResourceAsStream relative to this class's package, so the image must sit in a
     * resources folder beside the class on the classpath.
     */
    private static final String RES_IMG_AREAFSE = "resources/areafse.png";
    /**
     * Property key read from areafse.properties; a missing key falls back to "0", which every
     * caller treats as an invalid port.
     */
    private static final String PORT_AREA_FSE = "portHTTP";
    private static final String AREAFSE_PROPERTIES = "areafse.properties";
    /**
     * Sentinel version meaning nothing to install; it comes either from the caller or from
     * versionAreaFse, and is compared with equals, so case must match exactly.
     */
    private static final String AJOUR = "AJOUR";
    private static final String AREA_DEMARRE = "AreaFse est déjà démarré.";
    private static final String AREA_NON_DEMARRE = "AreaFse n'est pas démarré.";

    // Icône affichée sur les boîtes de dialogues
    private ImageIcon areaFseIcon = null;

    // Affiche une boite de dialogue lors des mises à jour
    private MyTrayIcon myTrayIcon;

    // Indique si MELS ou WO2LS est utilisé
    private boolean isMelsMenu;

    /**
     * Constructeur pour MELS
     *
     * @param myTrayIcon
     */
    public AreaFse(MyTrayIcon myTrayIcon) {
        // Only this constructor sets isMelsMenu, so only instances built with a tray icon open
        // dialogs; the no-argument constructor leaves myTrayIcon and areaFseIcon null, and every
        // dialog call sits behind an isMelsMenu test or a null check on myTrayIcon.
        this.myTrayIcon = myTrayIcon;
        this.isMelsMenu = true;
        // Built once here and reused as the icon of every dialog this instance shows.
        this.areaFseIcon = new ImageIcon(loadAreaFseIcon());
    }

    /**
     * Constructeur pour WO2LS
     */
    public AreaFse() {
        // rien à faire
    }

    /**
     * Démarrage AreaFse
     *
     * @param isAskByMeo    true si la demande vient de MEO
     * @param isAfterInstall
     * @return lecteur connecté et lancé
     */
    public AbstractResponse onStartAreaFse(boolean isAskByMeo, boolean isAfterInstall) {
        // A fresh response per call; each early return hands it back carrying only the fields that
        // its helper has set.
        AbstractResponse result = new AssistanceResponse();

        // On Linux and other systems this returns at once, without touching the response or the
        // configuration.
        if (!Platform.isWindows() && !Platform.isMac()) {
            // Pas la peine de démarrer AreaFse sur d'autres OS que Windows et Mac OSX
            return result;
        }

        // test si lecteur CPS et VITALE connecté
        if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
            // Only an explicit FALSE blocks the start; a null flag, meaning nothing has been
            // recorded yet, lets the start go on and is filled in further down.
            return posteNonEquipeLecteur(result);
        }

        // getAreaFseDir is evaluated again here and rereads areaFseInstall.properties; with the
        // default Windows directory this resolves to c:\areafse\conf\areafse.properties.
        File areaProperties = getAreaFseConfigFile(getAreaFseDir());
        if (!areaProperties.exists()) {
            // A missing configuration file means AreaFse is not installed; in menu mode the code 1
            // returned here only means the user accepted installation, which this method does not
            // perform itself.
            return areaPropertiesAbsent(result);
        }
        // le lecteur CPS et VITALE est connecté
        majSvLecteurConnectedIfNull(true);

        // The call just above writes svLecteurConnected only while it is still null, so the
        // Windows startup-shortcut removal and batch-file rewrite run once per configuration. A
        // missing, non-numeric or unreadable portHTTP comes back as 0.
        int portAreaFse = areaFsePortHttp(areaProperties);

        // Port 0 stands for every read failure, so it is rejected before any HTTP probe or launch
        // is tried.
        if (portAreaFse == 0) {
            return portAreaFseError(result, portAreaFse);
        }

        // A running service answers the probe; in service (non-menu) mode that is a success with
        // code 0, and nothing is restarted.
        if (isAreaFseStarted(portAreaFse)) {
            if (!isMelsMenu) {
                result.setErrCode(0);
                result.setErrLib(AREA_DEMARRE);
                return result;
            }
            // Demande à l'utilisateur s'il souhaite redémarrer AreaFse
            // Demande d'attente de l'utilisateur
            myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse", areaFseIcon);
            if (!dialogDemandeRedemarrage(portAreaFse)) {
                // L'utilisateur n'a pas demandé le redémarrage
                myTrayIcon.areaFseDialogClose();
                result.setErrCode(0);
                result.setErrLib(AREA_DEMARRE + " Redémarrage non demandé");
                return result;
            }

            // Arrêt d'AreaFse avant redémarrage
            if (!stopAreaFse(portAreaFse)) {
                // If the running instance cannot be stopped, -1 is reported and no new launch is
                // attempted.
                myTrayIcon.areaFseDialogClose();
                result.setErrCode(-1);
                result.setErrLib("Erreur lors de l'arrêt d'AreaFse pour redémarrage");
                return result;
            }
        } else if (isMelsMenu && !isAfterInstall) {
            // The service is not running, the mode is menu, and this is not a start right after an
            // installation: the user is warned and must press OK before the launch. After an
            // install the launch goes ahead without this prompt.
            myTrayIcon.areaFseDialogAffiche("Démarrage d'AreaFse", areaFseIcon);
            dialogueDemandeDemarrage();
        }

        // Démarrage d'AreaFse
        boolean isAreaStarted = startAreaFse(isAskByMeo, portAreaFse, result);

        // Only menu mode retries: a failed first launch leads to a stop and one more launch.
        // Service mode returns after the single attempt, and the boolean outcome of startAreaFse
        // is not written into the response.
        if (isMelsMenu) {
            secondeTentativeDemarrage(isAreaStarted, isAskByMeo, portAreaFse, result);
            myTrayIcon.areaFseDialogClose();
        }
        return result;
    }

    /**
     * Handles a missing areafse.properties. Menu mode sets code 1 if the user agrees to install,
     * else 0. Service mode first records svLecteurConnected as false if it was null, then returns
     * -4 when isInfogerance() is true or -3 when the flag reads TRUE; in other cases no code is
     * set here.
     */
    private AbstractResponse areaPropertiesAbsent(AbstractResponse result) {
        if (isMelsMenu) {
            // Aucun fichier de configuration d'areafse sur ce poste, on en demande l'installation
            result.setErrCode(dialogDemandeInstallation() ? 1 : 0);
        } else {
            // The flag is written before the checks below read it, so a null flag has already been
            // replaced by the time they run.
            majSvLecteurConnectedIfNull(false);
            if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
                result.setErrCode(-4);
            } else if (Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
                // lecteur connecté mais AreaFse n'est pas encore installé
                String libelle = "svLecteurConnected=true mais AreaFse n'est pas encore installé";
                logger.info(libelle);
                // Code -3 marks a known reader with no AreaFse installed, as distinct from the
                // plain "no reader" -1 set by posteNonEquipeLecteur.
                result.setErrCode(-3);
                result.setErrLib(libelle);
            }
        }
        return result;
    }

    /**
     * isAreaStarted is a local copy: the retry's outcome only decides whether the error dialog
     * appears and is not passed back to onStartAreaFse. If the stop fails, nothing is retried and
     * no dialog is shown.
     */
    private void secondeTentativeDemarrage(boolean isAreaStarted, boolean isAskByMeo, int portAreaFse,
            AbstractResponse result) {
        if (!isAreaStarted && stopAreaFse(portAreaFse)) {
            isAreaStarted = startAreaFse(isAskByMeo, portAreaFse, result);
            if (!isAreaStarted) {
                Object[] message = { "AreaFse n'a pas démarré." };
                myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
                    JOptionPane.ERROR_MESSAGE, areaFseIcon);
                myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
            }
        }
    }

    /**
     * Pop-up de demande du démarrage d'AreaFse
     */
    private void dialogueDemandeDemarrage() {
        // Demande d'attente de l'utilisateur
        Object[] message = { AREA_NON_DEMARRE, " Cliquez sur OK pour le démarrer." };
        // setAlwaysOnTop is raised only while the modal message is open, so it cannot be hidden
        // behind other windows, and lowered afterwards; showMessageDialog blocks until the user
        // presses OK.
        myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
        JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
            JOptionPane.WARNING_MESSAGE, areaFseIcon);
        myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
    }

    /**
     * Pop-up de demande de redémarrage d'AreaFse
     *
     * @return true si redémarrage demandé
     */
    private boolean dialogDemandeRedemarrage(int portAreaFse) {
        // Demande à l'utilisateur s'il souhaite redémarrer AreaFse
        Object[] message = { "AreaFse est déjà démarré. Souhaitez-vous procéder à un redémarrage?" };
        myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
        // Any answer other than Yes, including closing the window, counts as no restart.
        // portAreaFse plays no part in the choice.
        int choix = JOptionPane.showConfirmDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, areaFseIcon);
        myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
        if (choix == JOptionPane.YES_OPTION) {
            logger.info("Redémarrage demandé");
            return true;
        }
        logger.info("Redémarrage non demandé");
        return false;
    }

    /**
     * Pop-up de demande d'installation d'AreaFse
     *
     * @return l'installation d'AreaFse a-t'elle été demandée ?
     */
    private boolean dialogDemandeInstallation() {
        // Demande d'attente de l'utilisateur
        myTrayIcon.areaFseDialogAffiche("Installation d'AreaFse", areaFseIcon);
        // When isInfogerance() is true the user can only be told to contact the administrator, and
        // false is returned. On Windows a Yes/No choice is offered. On macOS neither branch runs,
        // so installation is never requested from here.
        if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
            // This message has a null parent, unlike the other prompts, so Swing places it on its
            // default frame rather than over the tray's dialog.
            JOptionPane.showMessageDialog(null, "AreaFse n'est pas encore installé, contacter l'administrateur.",
                "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE, areaFseIcon);
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
        } else if (Platform.isWindows()) {
            Object[] message = { "AreaFse n'est pas encore installé. Procéder à l'installation?" };
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
            int reponse = JOptionPane.showConfirmDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, areaFseIcon);
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(false);
            if (reponse == JOptionPane.YES_OPTION) {
                logger.info("Installation d'areafse a été demandée");
                return true;
            } else {
                logger.info("Installation d'areafse a été refusée");
            }
        }
        return false;
    }

    /**
     * Message d'erreur si le port HTTP d'AreaFse est à 0
     *
     * @param result
     * @param portAreaFse
     * @return
     */
    private AbstractResponse portAreaFseError(AbstractResponse result, int portAreaFse) {
        // The only caller passes 0, so the text reads "Le port 0 configuré dans areafse.properties
        // est incorrect", and this same text is stored as the error label.
        String message = new StringBuilder("Le port ").append(portAreaFse).append(" configuré dans ")
            .append(AREAFSE_PROPERTIES).append(" est incorrect").toString();
        if (isMelsMenu) {
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(myTrayIcon.getAreaFseDialog(), message, "Sesam Vitale AreaFse",
                JOptionPane.WARNING_MESSAGE);
            myTrayIcon.getAreaFseDialog().setAlwaysOnTop(true);
        }
        result.setErrCode(-1);
        result.setErrLib(message);
        return result;
    }

    /**
     * Réécrit lancerAreaFse.bat si les lignes de positionnement dans son répertoire sont absentes
     */
    private void correctionLancerAreaFseBat() {
        // Makes the launcher batch file begin with %~d0 and cd %~dp0, which switch to the drive
        // and folder of the batch file itself, so relative jar paths work whatever the current
        // directory is. Only the last line naming areaFseCore.jar or areaFse.jar is kept, and
        // every other line is dropped.
        File lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
        try {
            boolean okLigne1 = false;
            boolean okLigne2 = false;
            String startLine = "";
            // Reads the same file as lancerAreaFseBat through a second getAreaFseDir call; a
            // missing file raises an IOException, which is logged and leaves everything untouched.
            List<String> lines = Files.readAllLines(Paths.get(new File(getAreaFseDir(), "lancerAreaFse.bat").getPath()));
            for (String line : lines) {
                if (line.contains("%~d0")) {
                    okLigne1 = true;
                }
                // The cd line counts only once a %~d0 line has been seen earlier or on the same
                // line, so the two lines must appear in that order.
                if (okLigne1 && line.contains("cd %~dp0")) {
                    okLigne2 = true;
                }
                // Later matches overwrite earlier ones, so the last launch line wins; if none
                // matches, startLine stays empty and the third line of the rewritten file is
                // blank.
                if (line.contains("areaFseCore.jar") || line.contains("areaFse.jar")) {
                    startLine = line;
                }
            }
            if (!okLigne1 || !okLigne2) {
                // Ajout des lignes validant l'execution des commandes peu importe le chemin de
                // lancement du fichier bat
                String nameold = new StringBuilder("lancerAreaFse").append(LocalDateTime.now().toString()).append(".old")
                    .toString();
                // LocalDateTime.toString has colons in its time part, which Windows forbids in
                // file names, so they become dashes here; the logged nameold still shows the
                // colons.
                File lancerAreaFseOld = new File(getAreaFseDir(), nameold.replace(":", "-"));
                // The old file is renamed, not copied, so a failed rename leaves the original in
                // place and nothing new is written.
                if (lancerAreaFseBat.renameTo(lancerAreaFseOld)) {
                    // Ecriture du nouveau fichier BAT
                    lancerAreaFseBat = new File(getAreaFseDir(), "lancerAreaFse.bat");
                    // The list read above is reused as the new content: exactly three lines, in
                    // the order drive switch, directory change, launch command.
                    lines.clear();
                    lines.add("%~d0");
                    lines.add("cd %~dp0");
                    lines.add(startLine);
                    Files.write(lancerAreaFseBat.toPath(), lines);
                    logger.info(
                        new StringBuilder("Réécriture du fichier lancerAreaFse.bat - version précédente sauvegardée : ")
                            .append(nameold).toString());
                } else {
                    logger.error(new StringBuilder("Impossible de renomer lancerAreaFse.bat en ").append(nameold)
                        .toString());
                }
            } else {
                logger.info("Le fichier LancerAreaFse.bat est correct.");
            }
        } catch (IOException e) {
            logger.error(new StringBuilder("Erreur lecture lancerAreaFse.bat : ").append(e.getMessage()).toString());
        }
    }

    /**
     * Deletes from the current user's Windows Startup folder every regular file whose lower-cased
     * name contains both lancerareafse and .lnk. Folders are skipped, and a failed delete is
     * logged without stopping the loop.
     */
    private void suppressionRaccourciMenuDemarrer() {
        // Recherche dans le menu Windows Menu Démarrer de Lanceur AreaFse
        File startupDir = new File(new StringBuilder(System.getProperty("user.home"))
            .append("\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup").toString());
        File[] files = startupDir.listFiles();
        for (File raccourci : files) {
            if (!raccourci.isDirectory()) {
                if (raccourci.getName().toLowerCase().contains("lancerareafse")
                    && raccourci.getName().toLowerCase().contains(".lnk")) {
                    if (raccourci.delete()) {
                        logger.info(
                            new StringBuilder("Suppression du raccourci du menu démarrage : ").append(raccourci.getName()).toString());
                    } else {
                        logger.error(
                            new StringBuilder("Erreur lors de la suppression du raccourci du menu démarrage : ").append(raccourci.getName()).toString());
                    }
                }
            }
        }
    }

    /**
     * Démarre AreaFse selon l'OS
     *
     * @param isAskByMeo true si la demande vient de MEO
     * @param portAreaFse
     * @param result     en erreur si l'OS n'est pas supporté
     * @return
     */
    private boolean startAreaFse(boolean isAskByMeo, int portAreaFse, AbstractResponse result) {
        // Dispatches on the running OS. On other systems it sets -1 "OS non supporté" and returns
        // true, a branch onStartAreaFse never reaches because it has already returned for those
        // systems.
        if (Platform.isWindows()) {
            return startAreaFseWin(isAskByMeo, portAreaFse);
        } else if (Platform.isMac()) {
            return startAreaFseMac(isAskByMeo, portAreaFse);
        } 
        result.setErrCode(-1);
        result.setErrLib("OS non supporté");
        return true;
    }

    /**
     * Démarre AreaFse et teste son démarrage
     *
     * @param isAskByMeo
     * @param portAreaFse
     * @return true si AreaFse bien démarré
     */
    private boolean startAreaFseWin(boolean isAskByMeo, int portAreaFse) {
        // The batch file runs through cmd /C with its absolute path and depends on the %~d0 and cd
        // %~dp0 lines that correctionLancerAreaFseBat ensures.
        String[] command = { "cmd", "/C", new File(getAreaFseDir(), "lancerAreaFse.bat").getAbsolutePath() };
        logger.info(new StringBuilder("Lancement ").append(Arrays.toString(command)).toString());
        try {
            // exec returns as soon as cmd is spawned; the child's output is never read here, and
            // readiness is judged only by the HTTP probe that follows.
            Runtime.getRuntime().exec(command);
            return sleepOucheckStarted(isAskByMeo, portAreaFse);
        } catch (IOException e) {
            logger.error("Erreur lancement d'AreaFse: ", e);
            return false;
        }
    }
    

    /**
     * Lance l'application mac en ligne de commande puis attend son démarrage
     *
     * @param isAskByMeo
     * @return false si erreur d'exécution
     */
    private boolean startAreaFseMac(boolean isAskByMeo, int portAreaFse) {
        // open -a launches the named application bundle; the returned process belongs to open, not
        // to AreaFse itself.
        String[] command = { "open", "-a", "/Applications/Lancer AreaFse.app" };
        logger.info(new StringBuilder("Lancement ").append(Arrays.toString(command)).toString());
        try {
            Process child = Runtime.getRuntime().exec(command);
            // Blocks until open closes its error stream and logs anything it printed; the boolean
            // is ignored here, and readiness is judged by the probe.
            logErrStream(child);
            return sleepOucheckStarted(isAskByMeo, portAreaFse);
        } catch (IOException e) {
            logger.error("Erreur lancement d'AreaFse: ", e);
            return false;
        }
    }

    /**
     * Attend 10 sec puis teste si AreaFse est démarré si la demande vient de MEO, sinon (MELS) teste toutes les 5 sec
     * (10 fois au plus) si AreaFse est démarré
     *
     * @param isAskByMeo
     * @param portAreaFse
     * @return areaStarted
     */
    private boolean sleepOucheckStarted(boolean isAskByMeo, int portAreaFse) {
        // Three cases. A MEO request waits a flat 10 s and then probes once. Menu mode probes
        // every 5 s, at most 10 times, for up to 50 s, and stops at the first success. Service
        // mode without MEO neither waits nor probes and returns false.
        boolean areaStarted = false;
        try {
            if (isAskByMeo) {
                logger.info("Attente démarrage AreaFse de 10 secondes");
                Thread.sleep(10000);
                areaStarted = isAreaFseStarted(portAreaFse);
            } else if (isMelsMenu) {
                for (int c = 0; !areaStarted && c < 10; c++) {
                    Thread.sleep(5000);
                    // Vérifie si le démarrage d'AreaFse a réussi
                    areaStarted = isAreaFseStarted(portAreaFse);
                }
            }
        } catch (InterruptedException e) {
            logger.info("Erreur Thread.sleep pour lancement AreaFse", e);
            // Restores the interrupt flag and returns what is known so far, which is false unless
            // a probe has already succeeded.
            Thread.currentThread().interrupt();
        }
        return areaStarted;
    }

    /**
     * Log le flux d'erreur
     *
     * @param child
     * @return true si le flux d'erreur est vide
     */
    private boolean logErrStream(Process child) {
        // Reads stderr one byte at a time until end of stream, so it waits for the child to close
        // stderr. It returns true only when nothing was printed; a read error also yields false.
        try {
            try (InputStream stderrStream = child.getErrorStream()) {
                StringBuilder stderrString = new StringBuilder();
                for (int stderrChar; (stderrChar = stderrStream.read()) != -1; stderrString.append((char) stderrChar))
                    ;
                if (stderrString.length() != 0) {
                    logger.info(new StringBuilder("stderr :\n").append(stderrString).toString());
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            logger.error("Erreur logErrStream au lancement d'AreaFse: ", e);
        }
        return false;
    }

    /**
     * Détermine si AreaFse est démarré ou non
     *
     * @param portAreaFse
     * @return true =OUI, false = NON
     */
    private boolean isAreaFseStarted(int portAreaFse) {
        String areaFseServer = System.getProperty("areafseServer", new StringBuilder("http://127.0.0.1:")
            .append(portAreaFse).append("/areafse/").toString());
        String areaFseUrl = new StringBuilder(areaFseServer).append("fermerSession").toString();
        URL url;
        URLConnection urlConnection;
        try {
            url = new URL(areaFseUrl);
            // Only a successful getInputStream counts as running. A refused connection or an HTTP
            // error status throws and is reported as not started, and no response body is read.
            urlConnection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            reader.close();
            logger.error("AreaFse est démarré");
            return true;
        } catch (Exception e) {
            logger.error("AreaFse n'est pas démarré");
            return false;
        }
    }

    /**
     * Compare la version d'AreaFse sur le disque à la version demandée
     *
     * @param areaVersion
     * @return AJOUR si la version sur le disque est la version demandée, sinon la version demandée
     */
    private String versionAreaFse(String areaVersion) {
        // Returns AJOUR only when areaFseCore.version holds exactly one line equal to the
        // requested version. A second line or an unreadable file keeps the requested version, so
        // the update goes ahead.
        String versionArea = areaVersion;
        logger.info("Lecture version d'areaFse dans areaFseCore.version");
        try {
            // The path is built by string concatenation, so the AreaFse directory must end with a
            // separator: c:\areafse\ gives c:\areafse\areaFseCore.version.
            List<String> lines = Files
                .readAllLines(Paths.get(new StringBuilder(getAreaFseDir()).append("areaFseCore.version").toString()));
            if (lines.size() == 1 && lines.get(0).equals(areaVersion)) {
                logger.info(
                    new StringBuilder("la version d'AreaFse est déjà à jour en version : ").append(areaVersion).toString());
                versionArea = AJOUR;
            }
        } catch (IOException e) {
            logger.error("Erreur lecture du fichier areaFseCore.version");
        }
        return versionArea;
    }

    /**
     * Mise à jour ou installation d'AreaFse (télé-déploiement)
     *
     * @param cryptoLibVersion
     * @param areaVersion
     * @param miseAJour
     * @return
     */
    public AbstractResponse onMajAreaFse(String cryptoLibVersion, String areaVersion, JsonNode miseAJour) {
        // Entry point for a remote update. Only an explicit FALSE reader flag blocks it, and every
        // later error is recorded in result by majOuInstallAreaFSE.
        AbstractResponse result = new AssistanceResponse();

        // test si lecteur CPS et VITALE connecté
        if (Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
            return posteNonEquipeLecteur(result);
        }
        // An AJOUR passed by the caller is taken as is without reading the disk; any other value
        // is compared with the installed version file. cryptoLibVersion is never checked against
        // the disk and is skipped only when it equals AJOUR.
        if (!AJOUR.equals(areaVersion)) {
            areaVersion = versionAreaFse(areaVersion);
        }
        majOuInstallAreaFSE(cryptoLibVersion, areaVersion, miseAJour, result);
        return result;
    }

    /**
     * Mise à jour ou installation de la cryptoLib et/ou d'AreaFse
     *
     * @param cryptoLibVersion
     * @param areaVersion
     * @param miseAJour
     * @param result
     */
    private void majOuInstallAreaFSE(String cryptoLibVersion, String areaVersion, JsonNode miseAJour,
            AbstractResponse result) {
        // Both values must be AJOUR to skip everything; if either one holds a version, the whole
        // stop, lock, install and restart sequence runs, even when only one component changes.
        if (areaVersion.equals(AJOUR) && cryptoLibVersion.equals(AJOUR)) {
            // la version d'areafse et de la cryptoLib sont à jour
            return;
        }
        if (!Platform.isWindows() && !Platform.isMac()) {
            result.setErrCode(-9);
            result.setErrLib("L'installation n'est pas gérée sur votre OS.");
            return;
        }

        // récupération des chemins d'AreaFse
        String areaFseDir = getAreaFseDir();
        // mkdirs creates the AreaFse directory, which does not exist yet on a first install,
        // because the lock file and the downloads need it.
        File f = new File(areaFseDir);
        f.mkdirs();
        // pathFile is the installation subfolder, such as c:\areafse\installation\, where archives
        // are downloaded and unzipped.
        String pathFile = getInstallationDir(areaFseDir);

        // Arrêt d'AreaFse avant installation
        int portAreaFse = 0;
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        // On a first installation there is no configuration file, so portAreaFse stays 0 and no
        // stop is attempted.
        if (areaProperties.exists()) {
            portAreaFse = areaFsePortHttp(areaProperties);
            // si le portAreaFse == 0 le processus d'arrêt ne sera pas effectué
            if (portAreaFse != 0 && !stopAreaFse(portAreaFse)) {
                result.setErrCode(-1);
                String message = "Impossible d'arrêter AreaFse pour mise à jour.";
                result.setErrLib(message);
                logger.error(message);
                return;
            }
        }

        // Création d'un fichier verrou empêchant une installation concurrente
        File areaLock = new File(areaFseDir, "areafseMaj.lock");
        // createAreaLockFile refuses when the file already exists, so a concurrent run, or a
        // leftover from an interrupted one, stops here until deleteAreaFseLock removes it. In menu
        // mode only a warning is shown and no error code is set; the existing lock is left in
        // place.
        if (!createAreaLockFile(areaLock)) {
            String message = new StringBuilder("Installation/Mise à jour d'AreaFse - fichier lock créé : ")
                .append(areaLock.getAbsolutePath()).toString();
            if (isMelsMenu) {
                JOptionPane.showMessageDialog(null, message, "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE,
                    areaFseIcon);
            } else {
                result.setErrCode(-1);
                result.setErrLib(message);
            }
            return;
        }

        // Vérification de la cryptoLib - installation de la cryptoLib si nécessaire
        boolean cryptoLibErreur = false;
        // The CryptoLib is installed first. Its failure is recorded, but AreaFse installation is
        // still attempted, and the combined message below reports both.
        if (!AJOUR.equals(cryptoLibVersion) && !cryptoLibInstallation(areaFseDir, pathFile, cryptoLibVersion)) {
            cryptoLibErreur = true;
            result.setErrCode(-1);
            String message = "Erreur lors de la mise à jour de la CryptoLib.";
            result.setErrLib(message);
            logger.error(message);
        }

        // Installation ou mise à jour d'AreaFse - si besoin
        if (!AJOUR.equals(areaVersion) && !areaFseInstallation(areaFseDir, pathFile, areaVersion, miseAJour)) {
            result.setErrCode(-1);
            // A second failure overwrites the CryptoLib label with one that names both components;
            // the code is -1 either way.
            String message = cryptoLibErreur ? "Erreur lors de la mise à jour d'AreaFse et de la CryptoLib."
                : "Erreur lors de la mise à jour d'AreaFse.";
            result.setErrLib(message);
            logger.error(message);
        }

        // Checked after both steps: a -1 from either one brings up a single generic dialog that
        // points to the log file.
        if (isMelsMenu && result.getErrCode() != 0) {
            // The log file name shown in the dialog depends on APPLICATION_NAME; the dialog gives
            // only the file name, not its folder.
            String nomMels = "MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME) ? "mels"
                : "WinOptics2LocalService";
            JOptionPane.showMessageDialog(null,
                new StringBuilder(
                    "Un erreur s'est produite lors de l'installation d'AreaFse - consulter le fichier ")
                        .append(nomMels).append(".log.")
                        .toString(),
                "Sesam Vitale AreaFse", JOptionPane.WARNING_MESSAGE, areaFseIcon);
        }

        // Suppression du fichier verrou
        areaFseDelete(areaFseDir, areaLock.getName());

        // Lancement d'AreaFse après installation
        onStartAreaFse(false, "new".equals(areaVersion));

        // By this point the lock has been removed and onStartAreaFse has run. isAfterInstall is
        // true only for the first-install version "new", so no "not started" prompt appears then.
        // Its response is discarded, and only this method's own code decides whether the
        // completion message is shown.
        if (isMelsMenu && result.getErrCode() == 0) {
            JOptionPane.showMessageDialog(null, "L'installation d'AreaFse est terminée.");
        }
    }

    /**
     * Création du fichier bloquant l'installation d'AreaFse
     *
     * @param areaLock
     * @return true si le fichier a été créé
     */
    private boolean createAreaLockFile(File areaLock) {
        // createNewFile is atomic and returns false if the file appeared after the exists test, so
        // only one concurrent caller can get true.
        String message;
        if (areaLock.exists()) {
            return false;
        } else {
            try {
                return areaLock.createNewFile();
            } catch (IOException e1) {
                message = new StringBuilder("Erreur création du fichier ").append(areaLock.getAbsolutePath())
                    .append(" pour mise à jour d'AreaFse").toString();
                logger.error(message);
                return false;
            }
        }
    }

    /**
     * Suppression du fichier verrou laissé par une mise à jour d'AreaFse interrompue
     */
    public void deleteAreaFseLock() {
        // Public clean-up of a lock left by an interrupted update; createAreaLockFile refuses
        // while the file exists, so no update can run until it is removed.
        String areaFseDir = getAreaFseDir();
        if (new File(areaFseDir, "areafseMaj.lock").exists()) {
            areaFseDelete(areaFseDir, "areafseMaj.lock");
        }
    }

    /**
     * Arrêt d'AreaFse
     *
     * @param portAreaFse
     * @return
     */
    private boolean stopAreaFse(int portAreaFse) {
        // Returns false on other systems; every caller treats false as a failed stop and abandons
        // its restart or update.
        if (Platform.isWindows()) {
            return stopAreaFseWin(portAreaFse);
        } else if (Platform.isMac()) {
            return stopAreaFseMac(portAreaFse);
        } 
            logger.error("OS non supporté");
            return false;
    }

    /**
     * Arrêt d'AreaFse sous Windows
     *
     * @param portAreaFse
     * @return
     */
    private boolean stopAreaFseWin(int portAreaFse) {
        boolean retour = false;

        // The version number is part of the script name, stop_areaFse_2.ps1.
        // creationScriptStopAreaIfNotExist never rewrites an existing file, so changing the
        // script's content requires raising this number; older numbered scripts are passed to
        // MyUtil.deleteOldScript.
        int version = 2;
        String scriptPrefixe = "stop_areaFse_";
        String scriptExtension = ".ps1";
        MyUtil.deleteOldScript(version, scriptPrefixe, scriptExtension);
        String scriptName = scriptPrefixe + version + scriptExtension;
        // Without the script no process list can be taken, so the stop is reported as failed.
        if (!creationScriptStopAreaIfNotExist(scriptName)) {
            return retour;
        }

        try {
            // Construct the command to call PowerShell
            Process powerShellProcess = Runtime.getRuntime().exec(MyUtil.basePowerShell(scriptName).toString());
            // Closing PowerShell's standard input keeps it from waiting for console input; waitFor
            // then blocks until the script ends, and only then is its output read.
            powerShellProcess.getOutputStream().close();
            // retour process PowerShell
            powerShellProcess.waitFor();

            boolean isPidArea = false;
            List<String> pids = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info(line);
                    // The pattern ".*java*" with find() matches any line containing "jav", since
                    // the final a* also allows zero a's. The table header "ProcessId CommandLine"
                    // does not match, while rows whose command line holds java do.
                    if (Pattern.compile(".*java*").matcher(line.trim()).find()) {
                        logger.info(new StringBuilder("PID AreaFse = ").append(line).toString());
                        isPidArea = true;
                        // The first nine characters, trimmed, are taken as the right-aligned
                        // ProcessId column of the Select-Object table, so a row such as "    12345
                        // javaw.exe -jar ..." yields 12345.
                        pids.add(line.substring(0, 9).trim());
                    }
                }
            }

            // Finding no matching process counts as already stopped and is treated as a successful
            // stop; portAreaFse appears only in this log text.
            if (!isPidArea) {
                logger.info(new StringBuilder("AreaFse n'est pas démarré sur le port: ").append(portAreaFse).toString());
                retour = true;
            } else {
                // arrêt d'AreaFse déjà démarré
                retour = killAreaFsePids(pids);
            }

        } catch (IOException e1) {
            logger.error("Erreur lors de l'arrêt d'AreaFse : ", e1);
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        if (!retour) {
            logger.error("Arrêt impossible d'AreaFse");
        }
        return retour;
    }

    /**
     * Arrêt d'AreaFse sous Mac OS
     *
     * @param portAreaFse
     * @return
     */
    private boolean stopAreaFseMac(int portAreaFse) {
        // Stopping on macOS launches a separate app bundle. Success means open printed nothing on
        // stderr; a fixed 5 s wait then gives the service time to exit, and no probe follows.
        String[] command = { "open", "-a", "/Applications/Arreter AreaFse.app" };
        logger.info(new StringBuilder("Lancement ").append(Arrays.toString(command)).toString());
        boolean retour;
        try {
            Process child = Runtime.getRuntime().exec(command);
            retour = logErrStream(child);
            logger.info("Attente arrêt AreaFse de 5 secondes");
            Thread.sleep(5000);
            return retour;
        } catch (IOException e) {
            logger.error("Erreur lancement d'AreaFse: ", e);
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Arrêt des processus AreaFse par taskkill
     *
     * @param pids
     * @return
     */
    private boolean killAreaFsePids(List<String> pids) {
        // Kills each PID with taskkill /F. The flag is set by any PID that reports termination and
        // is never reset, so one success among several PIDs returns true.
        boolean retour = false;
        for (String pid : pids) {
            String[] kill = { "taskkill", "/PID", pid, "/F" };
            logger.info(new StringBuilder("Execution de ").append(Arrays.toString(kill))
                .append(" pour stopper AreaFse").toString());
            try {
                Process childKill = Runtime.getRuntime().exec(kill);
                try (BufferedReader stdinStreamKill = new BufferedReader(
                        new InputStreamReader(childKill.getInputStream(), "850"));) {
                    String line;
                    while ((line = stdinStreamKill.readLine()) != null) {
                        if (!StringUtils.isEmpty(line)) {
                            logger.info(new StringBuilder("Taskkill retour : ").append(line).toString());
                        }
                        if (line.contains(new StringBuilder("le processus avec PID ").append(pid)
                            .append(" a été terminé").toString())) {
                            retour = true;
                        }
                    }
                }
            } catch (IOException e2) {
                logger.error("Erreur lors des taskkill d'arrêt d'AreaFse : ", e2);
            }
        }
        return retour;
    }

    /**
     * Première installation d'AreaFse et de la cryptoLib
     */
    public void areaFseFirstInstallation() {
        // Uses "new" for both versions. Neither equals AJOUR, so cryptoLib_new.zip and an
        // areafse_new_… archive are fetched. miseAJour is null and is read only on the update
        // branch, which is taken when areafse.properties already exists.
        AbstractResponse result = new AssistanceResponse();
        majOuInstallAreaFSE("new", "new", null, result);
    }

    /**
     * Installation ou mise à jour d'AreaFse
     *
     * @param areaFseDir
     * @param pathFile
     * @param areaVersion
     * @param miseAJour
     * @return
     */
    private boolean areaFseInstallation(String areaFseDir, String pathFile, String areaVersion, JsonNode miseAJour) {
        // Archive name example: version 1.2 gives areafse_1.2_prod_Win_…_clients.zip on Windows
        // and areafse_1.2_prod_mac_… on macOS under the first application name; any other
        // application name always gets the Win archive.
        StringBuilder areaFseFile = new StringBuilder();
        areaFseFile.append("areafse_");
        areaFseFile.append(areaVersion);
        if ("MyEasyLocalService".equals(MyEasyLocalService.APPLICATION_NAME)) {
            String os = Platform.isWindows() ? "Win" : "mac";
            areaFseFile.append("_prod_").append(os).append("_MyEasyOptic_clients.zip");
        } else {
            areaFseFile.append("_prod_Win_WinOptics_clients.zip");
        }
        if (!downloadFile(pathFile, areaFseFile.toString())) {
            logger.error(new StringBuilder("Mise à jour abandonnée - download impossible de ")
                .append(areaFseFile.toString()).toString());
            return false;
        }

        // The archive is unzipped into the installation folder. The later copies read from
        // installation/AreaFse, so the archive's entries must sit under an AreaFse/ folder.
        if (!unzipFile(pathFile, areaFseFile.toString(), getInstallationDir(areaFseDir))) {
            logger.error(new StringBuilder("Mise à jour abandonnée - unzipFile impossible de ")
                .append(areaFseFile.toString()).toString());
            return false;
        }
        // Installation ou mise à jour
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        // An existing configuration file decides between update and fresh install. An update
        // replaces only the listed files and folders and leaves the configuration alone; a fresh
        // install copies everything and opens the firewall port.
        if (areaProperties.exists()) {
            // Mise à jour
            if (!areaFseMiseAJour(areaFseDir, miseAJour, areaVersion)) {
                return false;
            }
        } else {
            // Installation
            areaFseCopyAll(areaFseDir, areaVersion);
            autorisePortAreaFse(areaFseDir);
        }
        // On success the extracted AreaFse folder is removed, while the downloaded zips stay in
        // installation; an update failure returns above and leaves the folder in place.
        areaFseDirectoryDelete(areaFseDir, getInstallationAreaFseDir(areaFseDir));
        return true;
    }

    /**
     * Mise à jour - suppression et/ou copie de fichiers et/ou de dossiers
     *
     * @param areaFseDir
     * @param miseAJour
     * @param areaVersion
     * @return
     */
    private boolean areaFseMiseAJour(String areaFseDir, JsonNode miseAJour, String areaVersion) {
        logger.info(new StringBuilder("Début de la mise à jour d'AreaFse - version: ").append(areaVersion).toString());
        boolean retour = true;
        // Suppression des fichiers obsolètes :
        for (Iterator<JsonNode> itFichiers = miseAJour.get("fichiers").iterator(); itFichiers.hasNext();) {
            // miseAJour must hold arrays fichiers and repertoires of paths relative to the AreaFse
            // directory. Each file is deleted, then copied back from installation/AreaFse; a
            // failure is logged and sets retour to false, but the loop carries on with the
            // remaining entries.
            String file = itFichiers.next().textValue();
            if (!areaFseDelete(areaFseDir, file)) {
                logger.error("Erreur lors de la suppression (areaFseDelete)");
                retour = false;
            }

            // Copie des nouveaux fichiers
            if (!areaFseCopy(areaFseDir, file)) {
                logger.error("Erreur lors de la copy (areaFseCopy)");
                retour = false;
            }
        }
        // Dossiers à mettre à jour
        for (Iterator<JsonNode> itRepertoires = miseAJour.get("repertoires").iterator(); itRepertoires.hasNext();) {
            // The folder path is concatenated onto areaFseDir, so it passes the prefix guard in
            // areaFseDirectoryDelete. copyDirectoryToDirectory then recreates the folder inside
            // areaFseDir under its last name: lib from installation/AreaFse/lib becomes
            // c:\areafse\lib.
            String dir = itRepertoires.next().textValue();
            // Suppression des dossiers obsolètes :
            if (!areaFseDirectoryDelete(areaFseDir, new StringBuilder(areaFseDir).append(dir).toString())) {
                logger.error("Erreur lors de la suppression (areaFseDirectoryDelete)");
                retour = false;
            }
            // Copie des nouveaux dossiers
            if (!areaFseDirectoryCopy(areaFseDir, dir)) {
                logger.error("Erreur lors de la copy (areaFseDirectoryCopy)");
                retour = false;
            }
        }
        logger.info(new StringBuilder("Fin de la mise à jour d'AreaFse - version: ").append(areaVersion).toString());
        return retour;
    }

    /**
     * Copie intégrale des fichiers d'AreaFse lors de l'installation
     *
     * @param areaFseDir
     * @param areaVersion
     */
    private void areaFseCopyAll(String areaFseDir, String areaVersion) {
        logger.info(new StringBuilder("Début de l'installation d'AreaFse - version: ").append(areaVersion).toString());
        // Copies each top-level entry of installation/AreaFse into areaFseDir: folders become
        // subfolders of the same name and files land directly in it. The first IOException stops
        // the remaining copies and is only logged, since the method returns nothing to
        // areaFseInstallation.
        File installation = new File(getInstallationAreaFseDir(areaFseDir));
        File areaFse = new File(areaFseDir);
        String message = new StringBuilder(" vers ").append(areaFse.getPath()).toString();
        try {
            // Copie des dossiers et des fichiers de 'installation/areaFse' dans 'areaFse'
            File[] files = installation.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(file, areaFse);
                    logger.info(new StringBuilder("Copie du dossier ").append(file.getPath()).append(message).toString());
                } else {
                    FileUtils.copyFile(file, new File(areaFseDir, file.getName()));
                    logger.info(new StringBuilder("Copie du fichier de ").append(file.getPath()).append(message).toString());
                }
            }
            logger.info(new StringBuilder("Fin de l'installation d'AreaFse - version: ").append(areaVersion).toString());
        } catch (IOException e) {
            logger.error(new StringBuilder("Erreur de copie de ").append(installation.getPath()).append(message).toString(), e);
        }
    }

    /**
     * Ouverture du port dans le pare-feu
     *
     * @param areaFseDir
     */
    private void autorisePortAreaFse(String areaFseDir) {
        // Runs only if areafse.properties exists after the copy. The netsh rule is named
        // AreaFse_MEO and allows inbound TCP on the configured port, for example localport=8080.
        File areaProperties = getAreaFseConfigFile(areaFseDir);
        if (areaProperties.exists()) {
            int portAreaFse = areaFsePortHttp(areaProperties);
            // Autorisation du port d'AreaFse sous Windows
            String[] command = { "netsh.exe", "advfirewall", "firewall", "add", "rule", "name=\"AreaFse_MEO\"",
                    "protocol=TCP", "dir=in", new StringBuilder("localport=").append(portAreaFse).toString(),
                    "action=allow" };
            logger.info(new StringBuilder("Execution de '").append(Arrays.toString(command))
                .append("' pour autoriser le port d'AreaFse").toString());
            try {
                Process childNetsh = Runtime.getRuntime().exec(command);
                try (BufferedReader stdinStreamNetsh = new BufferedReader(
                        new InputStreamReader(childNetsh.getInputStream(), "850"))) {
                    String ligne;
                    while ((ligne = stdinStreamNetsh.readLine()) != null) {
                        if (!ligne.isEmpty()) {
                            logger.info(new StringBuilder("Autorisation du port: ").append(portAreaFse).append(" retour : ")
                                .append(ligne).toString());
                        }
                    }
                }
            } catch (IOException e2) {
                logger.error("Erreur lors de l'autorisation du port d'AreaFse", e2);
            }
        }
    }

    /**
     * Copie d'un sous-répertoire d'AreaFse
     *
     * @param areaFseDir
     * @param dir
     * @return
     */
    private boolean areaFseDirectoryCopy(String areaFseDir, String dir) {
        // Copies installation/AreaFse/<dir> into areaFseDir as a folder with the same last name,
        // returning false after logging any IOException.
        File installationLib = new File(getInstallationAreaFseDir(areaFseDir), dir);
        File areaFseLib = new File(areaFseDir);
        String message = new StringBuilder(" vers ").append(areaFseLib.getPath()).toString();
        try {
            FileUtils.copyDirectoryToDirectory(installationLib, areaFseLib);
            logger.info(new StringBuilder("Copie du dossier ").append(dir).append(" de ")
                .append(installationLib.getPath()).append(message).toString());
            return true;
        } catch (IOException e) {
            logger.error(new StringBuilder("Erreur de copie du dossier ").append(dir).append(" de ")
                .append(installationLib.getPath()).append(message).toString(), e);
            return false;
        }
    }

    /**
     * Copie d'un fichier d'AreaFse
     *
     * @param areaFseDir
     * @param file
     * @return
     */
    private boolean areaFseCopy(String areaFseDir, String file) {
        // The same relative name is used on both sides: lib/x.jar goes from
        // installation/AreaFse/lib/x.jar to areaFseDir/lib/x.jar, and copyFile creates missing
        // parent folders.
        File installation = new File(getInstallationAreaFseDir(areaFseDir), file);
        File areaFse = new File(areaFseDir, file);
        String message = new StringBuilder(" vers ").append(areaFse.getPath()).toString();
        try {
            FileUtils.copyFile(installation, areaFse);
            logger.info(
                new StringBuilder("Copie du fichier de ").append(installation.getPath()).append(message).toString());
            return true;
        } catch (IOException e) {
            logger.error(new StringBuilder("Erreur de copie du fichier de ").append(installation.getPath())
                .append(message).toString(), e);
            return false;
        }
    }

    /**
     * Suppression d'un répertoire situé dans le répertoire d'AreaFse
     *
     * @param areaFseDir
     * @param dir
     * @return
     */
    private boolean areaFseDirectoryDelete(String areaFseDir, String dir) {
        // A plain string-prefix guard: only paths that begin with the AreaFse directory text may
        // be deleted, so c:\areafse\installation\AreaFse\ passes while d:\tmp is refused with
        // false.
        if (!dir.startsWith(areaFseDir)) {
            logger.error(
                new StringBuilder("Le repertoire à supprimer est incorrect : ").append(dir).toString());
            return false;
        }
        File file = new File(dir);
        try {
            // deleteDirectory removes the folder together with everything inside it.
            FileUtils.deleteDirectory(file);
            logger.info(new StringBuilder("Suppression du dossier ").append(file.getPath()).toString());
            return true;
        } catch (IOException e1) {
            logger.error(new StringBuilder("Erreur de suppression du dossier ").append(file.getPath()).toString(), e1);
            return false;
        }
    }

    /**
     * Suppression d'un fichier d'AreaFse
     *
     * @param areaFseDir
     * @param fileToDelete
     * @return
     */
    private boolean areaFseDelete(String areaFseDir, String fileToDelete) {
        // Succeeds when the delete worked or the file was already absent, so entries that are new
        // in this version do not fail the update; a folder name is deleted only if it is empty.
        File file = new File(areaFseDir, fileToDelete);
        // un fichier absent (nouveau dans cette version) n'est pas une erreur
        if (file.delete() || !file.exists()) {
            logger.info(new StringBuilder("Suppression du fichier ").append(file.getPath()).toString());
            return true;
        }
        logger.error(new StringBuilder("Erreur de Suppression du fichier ").append(file.getPath()).toString());
        return false;
    }

    /**
     * Vérifie que la cryptoLib est installée et procède à l'installation si besoin
     *
     * @param areaFseDir
     * @param pathFile
     * @param version
     * @return
     */
    private boolean cryptoLibInstallation(String areaFseDir, String pathFile, String version) {
        // Archive name example: version 5.0 gives cryptoLib_5.0.zip on Windows and
        // cryptoLib_5.0_mac.zip on macOS, unzipped so that its files land in
        // installation/cryptoLib/.
        StringBuilder cryptoLibFile = new StringBuilder();
        cryptoLibFile.append("cryptoLib_");
        cryptoLibFile.append(version);
        if (Platform.isMac()) {
            cryptoLibFile.append("_mac");  
        }
        cryptoLibFile.append(".zip"); 

        String cryptoLibDir = new StringBuilder(getInstallationDir(areaFseDir))
            .append(Platform.isWindows() ? "cryptoLib\\" : "cryptoLib/").toString();

        // On macOS the extracted folder is kept after installing, so it is cleared before each
        // download so that the search below cannot pick an older .pkg; on Windows it is deleted
        // after msiexec instead.
        if (Platform.isMac()) {
            // le répertoire contient d'anciens fichiers, suppression
            areaFseDirectoryDelete(areaFseDir, cryptoLibDir);
        }
        if (!downloadFile(pathFile, cryptoLibFile.toString())) {
            logger.error(new StringBuilder("Mise à jour abandonnée - download impossible de ")
                .append(cryptoLibFile.toString()).toString());
            return false;
        }

        if (!unzipFile(pathFile, cryptoLibFile.toString(), getInstallationDir(areaFseDir))) {
            logger.error(new StringBuilder("Mise à jour abandonnée - unzipFile impossible de ")
                .append(cryptoLibFile.toString()).toString());
            return false;
        }

        // récupère le nom du fichier pour son installation
        String executable = null;
        // The installer is the first name, in directory-listing order, that contains x64 on
        // Windows or .pkg on macOS; a missing folder or no match leaves executable null and fails
        // the step.
        File repertoire = new File(cryptoLibDir);
        if (repertoire.exists()) {
            for (String fichier : repertoire.list()) {
                if ((fichier.contains("x64") && Platform.isWindows())
                    || (fichier.contains(".pkg") && Platform.isMac())) {
                    executable = fichier;
                    break;
                }
            }
        }

        if (executable == null) {
            logger.error(new StringBuilder("Erreur installation ").append(cryptoLibFile.toString())
                .append(", le nom du fichier est null").toString());
            return false;
        }
        // installation de la nouvelle cryptolib
        return cryptoLibInstall(cryptoLibDir, executable, areaFseDir);
    }

    /**
     * Installation de la cryptoLib
     *
     * @param cryptoLibDir
     * @param executable
     * @param areaFseDir
     * @return
     */
    private boolean cryptoLibInstall(String cryptoLibDir, String executable, String areaFseDir) {
        String[] command = commandWinOuMac(cryptoLibDir, executable);
        logger.info(new StringBuilder("Début de l'installation de ").append(executable).toString());
        logger.info(new StringBuilder("Execution de '").append(Arrays.toString(command)).append("' :").toString());
        try {
            // stdout is drained to end of stream, so this returns only once the installer has
            // closed its output. Success here means the command could be launched and its output
            // read.
            Process child = Runtime.getRuntime().exec(command);
            try (BufferedReader stdinStream = new BufferedReader(
                    new InputStreamReader(child.getInputStream(), "UTF8"))) {
                String ligne;
                // The loop body is empty: the lines are discarded, and the loop exists only to
                // wait for the end of the output.
                while ((ligne = stdinStream.readLine()) != null) {
                    // lecture de la sortie du process jusqu'à sa fin
                }
            }
            // Only on Windows is the extracted folder deleted afterwards; on macOS it stays until
            // the next cryptoLibInstallation clears it.
            if (Platform.isWindows()) {
                logger.info(new StringBuilder("Fin de l'installation de ").append(executable).toString());
                // suppression du sous-répertoire d'installation de la cryptoLib
                areaFseDirectoryDelete(areaFseDir, cryptoLibDir);
            }
        } catch (IOException e) {
            logger.error(
                new StringBuilder("Erreur lors de l'execution de '").append(Arrays.toString(command)).append("' :").toString());
            return false;
        }
        return true;
    }

    /**
     * Modifie la commande d'exécution de l'installation de l'application selon l'OS
     *
     * @param cryptoLibDir
     * @param executable
     * @return
     */
    private String[] commandWinOuMac(String cryptoLibDir, String executable) {
        String[] win = { "msiexec.exe", "/i", new StringBuilder(cryptoLibDir).append(executable).toString(),
                "/qb" };
        String[] mac = { "open", new StringBuilder(cryptoLibDir).append(executable).toString() };
        return Platform.isWindows() ? win : mac;
    }

    /**
     * Récupération du répertoire d'installation d'AreaFse dans areaFseInstall.properties
     *
     * @return
     */
    private static String getAreaFseDir() {
        // The defaults end with a separator because every caller appends file and folder names
        // directly, so a custom installDir needs the same trailing separator. Each call rereads
        // the file and logs again.
        String areaFseDir = Platform.isWindows() ? "c:\\areafse\\" : "/Applications/AreaFse/";
        // Personnalisation possible de l'installation d'AreaFse
        File areaInstallFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), "areaFseInstall.properties");
        // The override file areaFseInstall.properties is looked for in the application's
        // configuration directory, and only its installDir key is used.
        if (areaInstallFile.exists()) {
            logger.info(
                new StringBuilder("Lecture configuration MELS areaFse personnalisée: ").append(areaInstallFile).toString());
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(areaInstallFile);
                properties.load(in);
                String installDir = properties.getProperty("installDir");

                // An empty or missing installDir keeps the default, and so does a read error,
                // which is logged.
                if (!StringUtils.isEmpty(installDir)) {
                    areaFseDir = installDir;
                    logger.info(
                        new StringBuilder("Configuration MELS AreaFse personnalisée: installDir=").append(areaFseDir)
                            .toString());

                } else {
                    logger.info(
                        "installDir non renseigné dans configuration MELS AreaFse personnalisée, utilisation de la valeur par défaut");
                }
            } catch (IOException ioe) {
                logger.error("Impossible de charger la configuration MELS AreaFse personnalisée", ioe);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            logger.info(new StringBuilder("Défaut installDir=").append(areaFseDir)
                .append(". Pas de configuration personnalisée ").append(areaInstallFile).append(" inexistant").toString());
        }
        return areaFseDir;
    }

    /**
     * Fichier areafse.properties de configuration d'AreaFse
     *
     * @param areaFseDir
     * @return
     */
    private File getAreaFseConfigFile(String areaFseDir) {
        // c:\areafse\ gives c:\areafse\conf\areafse.properties, and /Applications/AreaFse/ gives
        // /Applications/AreaFse/conf/areafse.properties.
        return new File(
            new StringBuilder(areaFseDir).append(Platform.isWindows() ? "conf\\" : "conf/").toString(),
            AREAFSE_PROPERTIES);
    }

    /**
     * Répertoire 'installation' créé lors du téléchargement AreaFse
     *
     * @param areaFseDir
     * @return
     */
    private static String getInstallationDir(String areaFseDir) {
        // Where archives are downloaded and unzipped: c:\areafse\installation\ or
        // /Applications/AreaFse/installation/.
        return new StringBuilder(areaFseDir).append(Platform.isWindows() ? "installation\\" : "installation/")
            .toString();
    }

    /**
     * Sous-répertoire d'installation d'AreaFse téléchargé permettant la copie des fichiers lors de l'installation
     *
     * @param areaFseDir
     * @return
     */
    private static String getInstallationAreaFseDir(String areaFseDir) {
        // Source of all file copies during installation and update:
        // c:\areafse\installation\AreaFse\ on Windows.
        return new StringBuilder(getInstallationDir(areaFseDir)).append(Platform.isWindows() ? "AreaFse\\" : "AreaFse/")
            .toString();
    }

    /**
     * Récupère le port de communication d'AreaFse dans le fichier de
     * configuration
     *
     * @param configFile
     * @return
     */
    private int areaFsePortHttp(File configFile) {
        // 0 is the single failure value: a missing key (default "0"), non-numeric text such as
        // 80a, or an unreadable file all return 0.
        int portAreaFse = 0;
        logger.info(new StringBuilder("Lecture du port de communication d'areaFse: ").append(configFile).toString());
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(configFile);
            properties.load(in);
            portAreaFse = Integer.parseInt(properties.getProperty(PORT_AREA_FSE, "0"));
            logger.info(new StringBuilder("portHTTP=").append(portAreaFse).toString());
        } catch (NumberFormatException nfe) {
            logger.error(new StringBuilder("Le port dans ").append(AREAFSE_PROPERTIES).append(" est mal formaté (")
                .append(properties.getProperty(PORT_AREA_FSE, "0")).toString());
        } catch (IOException ioe) {
            logger.error("Impossible de charger la configuration d'AreaFse", ioe);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return portAreaFse;
    }

    /**
     * Téléchargement d'un fichier
     *
     * @param path
     * @param fileName
     */
    private boolean downloadFile(String path, String fileName) {
        // Starts the throttle clock, so the first title update waits at least 100 ms.
        long lastTooltip = System.currentTimeMillis();
        boolean etat = false;

        String notification = new StringBuilder("Téléchargement du fichier ").append(fileName).toString();
        logger.info(notification);

        try {
            File f = new File(path);
            // mkdir creates only the last folder; majOuInstallAreaFSE has already created the
            // AreaFse directory, so the installation subfolder can be added here.
            f.mkdir();
            URL url = new URL(
                new StringBuilder("https://update.editeur.example/areafse/").append(fileName).toString());
            URLConnection urlConnection = url.openConnection();
            // Récupération de la taille du fichier et permet le calcul du status
            // du téléchargement
            int originalSize = urlConnection.getContentLength();
            // En Ko
            int totalSize = originalSize / 1024;
            // Progress is counted in Ko: a 2 048 000-byte file gives totalSize 2000, and each full
            // 65536-byte read adds 64, so after 10 reads pourcent is 640*100/2000 = 32. A read
            // under 1024 bytes adds 0, and an unknown length of -1 gives totalSize 0 and a
            // constant 0 %.
            int downloadedSize = 0;
            int downloaded = 0;
            int length;

            try (InputStream in = urlConnection.getInputStream();
                    FileOutputStream out = new FileOutputStream(new File(f, fileName))) {

                byte[] buffer = new byte[65536];
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    downloadedSize += length;
                    // En Ko
                    downloaded += length / 1024;
                    // Calcul du pourcentage du téléchargement
                    int pourcent = totalSize > 0 ? downloaded * 100 / totalSize : 0;
                    // The dialog title is refreshed at most every 100 ms; service mode, which has
                    // no tray icon, skips it.
                    if (myTrayIcon != null && System.currentTimeMillis() - lastTooltip >= 100) {
                        // Mise à jour de l'état du téléchagement
                        myTrayIcon.getAreaFseDialog()
                            .setTitle(new StringBuilder(fileName).append(": ").append(pourcent).append("%").toString());
                        lastTooltip = System.currentTimeMillis();
                    }
                }
                // Success requires the number of bytes written to equal the announced content
                // length; an unknown length of -1 never matches, so such a download returns false,
                // although the file remains on disk.
                if (originalSize != downloadedSize) {
                    logger.error(new StringBuilder("Différence de taille entre le fichier original (").append(originalSize)
                        .append(") et celui écrit (").append(downloadedSize).append(")").toString());
                } else {
                    etat = true;
                }
            }

        } catch (MalformedURLException e) {
            logger.error(new StringBuilder("MalformedURLException: ").append(e.getMessage()).toString());
        } catch (IOException e) {
            logger.error(new StringBuilder("IOException: ").append(e.getMessage()).toString());
        } finally {
            // The tooltip is reset on every exit, and the title is then set back to the
            // installation text for the next step.
            if (myTrayIcon != null) {
                myTrayIcon.resetTooltip();
            }
        }
        if (myTrayIcon != null) {
            myTrayIcon.getAreaFseDialog().setTitle("Installation d'AreaFse");
        }
        return etat;
    }

    /**
     * Décompresse un fichier
     *
     * @param path
     * @param fileName
     * @param unzipPath
     */
    private boolean unzipFile(String path, String fileName, String unzipPath) {
        logger.info(new StringBuilder("Début UnzipFile de ").append(path).append(fileName).toString());
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(new StringBuilder(path).append(fileName).toString())))) {
            // The trailing separator makes the prefix test exact: with root
            // c:\areafse\installation\, an entry ../x resolves outside it and is skipped, and a
            // sibling path such as installation2\x cannot pass as a prefix match.
            String unzipCanonicalPath = new File(unzipPath).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File f = new File(unzipPath, ze.getName());
                // Refus des entrées sortant du répertoire de décompression
                if (!f.getCanonicalPath().startsWith(unzipCanonicalPath)) {
                    logger.error(new StringBuilder("UnzipFile - entrée ignorée : ").append(ze.getName()).toString());
                    continue;
                }
                // Folder entries are created directly; file entries get their parent folders
                // first, since an archive may have no separate entries for its folders.
                if (ze.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(f))) {
                        byte[] buf = new byte[8192];
                        int bytesRead;
                        // zis.read returns -1 at the end of the current entry, not of the archive,
                        // so each file receives only its own bytes.
                        while ((bytesRead = zis.read(buf)) != -1) {
                            fos.write(buf, 0, bytesRead);
                        }
                    } catch (IOException ioe) {
                        // A failed write deletes the partial file, and the loop moves on to the
                        // next entry.
                        boolean delete = f.delete();
                        logger.error(new StringBuilder("UnzipFile - Erreur IOException delete=").append(delete).toString(), ioe);
                    }
                }
            }
            logger.info(new StringBuilder("Fin UnzipFile de ").append(path).append(fileName).toString());
        } catch (FileNotFoundException fnfe) {
            // Returns false only when the archive cannot be opened or read; skipped or failed
            // entries do not make the method fail.
            logger.error("UnzipFile - Le fichier à décompresser n'existe pas erreur : ", fnfe);
            return false;
        } catch (IOException e) {
            logger.error("Erreur IOException", e);
            return false;
        }
        return true;
    }

    /**
     * Renseigne svLecteurConnected dans la configuration s'il n'est pas encore défini
     *
     * @param isLecteurConnected
     * @return
     */
    private AbstractResponse majSvLecteurConnectedIfNull(boolean isLecteurConnected) {
        // Writes svLecteurConnected only while it is null, so the Windows clean-ups run once, on
        // the first call that records a value, and an existing true or false is left alone. A save
        // failure returns -1, which the callers in this class do not read.
        AbstractResponse result = new AssistanceResponse();
        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
        if (configuration.isSvLecteurConnected() == null) {
            if (Platform.isWindows()) {
                // Suppression du lanceur AreaFse du menu démarrage Windows
                suppressionRaccourciMenuDemarrer();
                // Correction du fichier lancerAreaFse.bat
                correctionLancerAreaFseBat();
            }
            try {
                configuration.setSvLecteurConnected(isLecteurConnected);
                configuration.commit();
            } catch (IOException ioe) {
                String libelle = "Erreur lors de l'enregistrement de la configuration - svLecteurConnected";
                logger.info(libelle, ioe);
                result.setErrCode(-1);
                result.setErrLib(libelle);
                return result;
            }
        }
        return result;
    }

    /**
     * Création d'un script powershell s'il n'existe pas
     *
     * @param fileName
     * @return
     */
    private boolean creationScriptStopAreaIfNotExist(String fileName) {
        // The script lives in the configuration directory, and an existing file is reused whatever
        // it contains.
        File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
        if (scriptFile.exists()) {
            return true;
        }
        try {
            // createNewFile returns false when the file appeared after the exists test; that case
            // is logged and the method returns false.
            if (!scriptFile.createNewFile()) {
                logger.warn(new StringBuilder("Erreur création du fichier ").append(fileName).toString());
            } else {
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile.getAbsoluteFile()))) {
                    StringBuilder commandLine = new StringBuilder();
                    // The script lists java.exe and javaw.exe processes whose command line matches
                    // *-jar*areaFse* and prints their ProcessId and CommandLine, the table that
                    // stopAreaFseWin parses column by column.
                    commandLine.append("Get-CimInstance Win32_Process ")
                        .append("| Where-Object {(($_.Name -eq \"javaw.exe\" -or $_.Name -eq \"java.exe\") -and $_.CommandLine -like \"*-jar*areaFse*\")} ")
                        .append("| Select-Object ProcessId, CommandLine");
                    bw.write(commandLine.toString());
                    MyUtil.changeExecutionPolicy();
                }
                return true;
            }
        } catch (IOException e) {
            logger.warn("IOException", e);
        }
        return false;
    }

    /**
     * Réponse en erreur pour un poste non équipé de lecteur CPS et Vitale
     *
     * @param result
     * @return
     */
    private AbstractResponse posteNonEquipeLecteur(AbstractResponse result) {
        // Code -1 with this label is the shared answer of onStartAreaFse and onMajAreaFse when the
        // reader flag is FALSE.
        String libelle = "Poste non équipé de lecteur de carte CPS et Vitale";
        logger.info(libelle);
        result.setErrCode(-1);
        result.setErrLib(libelle);
        return result;
    }

    /**
     * Returns null after logging if the resource cannot be read; ImageIO.read also returns null
     * when no reader supports the image format.
     */
    private BufferedImage loadAreaFseIcon() {
        try {
            return ImageIO.read(getClass().getResourceAsStream(RES_IMG_AREAFSE));
        } catch (IOException e) {
            logger.error("Impossible de charger l'image " + RES_IMG_AREAFSE, e);
        }
        return null;
    }

    /**
     * Renseigne svLecteurConnected selon la présence de la configuration d'AreaFse
     */
    public void svLecteurConnectedMacOs() {
        // test si lecteur CPS et VITALE connecté - ne peut-être connecté que si areaFse présent
        File areaProperties = getAreaFseConfigFile(getAreaFseDir());
        // Records true when areafse.properties exists and false otherwise, but only while the flag
        // is still null. There is no OS test here, so on Windows the first recording also runs the
        // shortcut and batch-file clean-ups.
        if (areaProperties.exists()) {
            majSvLecteurConnectedIfNull(true);
        } else {
            majSvLecteurConnectedIfNull(false);
        }
    }

}
