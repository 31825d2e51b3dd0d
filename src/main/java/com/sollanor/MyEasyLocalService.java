package com.sollanor;

import com.sollanor.areafse.AreaFse;
import com.sollanor.business.AssistanceResponse;
import com.sollanor.business.OsInformation;
import com.sun.jna.Platform;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.websocket.server.NativeWebSocketConfiguration;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyEasyLocalService implements WrapperListener {

    /**
     * These system properties are read once, when the class is initialized. Later changes to them
     * have no effect.
     */
    public static final String APPLICATION_NAME = System.getProperty("reflex.mels.appName", "MyEasyLocalService");
    public static final String APPLICATION_SHORT_NAME = System.getProperty("reflex.mels.appShortName", "mels");

    private static final Logger logger = Logger.getLogger(MyEasyLocalService.class);

    private static String version = "unknown";

    private final MyTrayIcon myTrayIcon;
    private final MyAction myAction;

    private final Server server;

    static {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("version.properties");
            properties.load(inputStream);
            // If loading throws an IOException, version keeps "unknown".
            version = properties.getProperty("version");
        } catch (IOException e) {
            logger.warn("Version not loaded", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    logger.warn("an error has occured while closing inputStream", e1);
                }
            }
        }
    }

    /**
     * The wrapper's main builds this before WrapperManager.start. The lock taken here decides
     * whether a server exists at all.
     */
    public MyEasyLocalService() throws IOException {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            logger.error("Impossible de définir le look & feel natif", e);
        }

        int port = MyEasyLocalServiceConfiguration.getInstance().getPort();
        OsInformation osInformation = HostNameUtil.getOsInformation();

        logger.info("-------------------------------------");
        logger.info(APPLICATION_NAME + " version=" + version);
        logger.info("-------------------------------------");
        logger.info("OS name : " + osInformation.getOsName());
        logger.info("OS version : " + osInformation.getOsVersion());
        if (Platform.isWindows()) {
            logger.info("OS Architecture : " + osInformation.getOsArchitecture());
        }
        logger.info("CPU Architecture : " + osInformation.getCpuArchitecture());
        logger.info("current directory: " + System.getProperty("user.dir"));
        logger.info("port : " + port);
        logger.info("-------------------------------------");
        String assistanceVersion = MyUtil.getAssistanceVersion(Platform.isMac());
        logger.info("Assistance: " + assistanceVersion);
        logger.info("-------------------------------------");
        logger.info("hostname : " + HostNameUtil.getHostName());

        if (isTestMode()) {
            logger.warn("==== /!\\ TEST MODE ACTIVE, FAKE SCANNERS WILL BE REPORTED ====");
        }
        logger.info("-------------------------------------");
        String lockFile = SingleInstanceLock.getLockFileName();
        // This check only logs. An existing lock file alone does not abort the start; only a
        // failed lock() does.
        if (SingleInstanceLock.lockExists()) {
            logger.warn("lockFile : " + lockFile + " existe déja");
        } else {
            logger.info("lockFile : " + lockFile);
        }
        logger.info("-------------------------------------");
        // The lock records this instance's local URL and port. If it fails, another instance holds
        // it: every field stays null, and start() then stops the JVM without opening the port.
        if (!SingleInstanceLock.lock("http://" + "127.0.0.1" + ":" + port)) {
            logger.warn("instance déja bloquee, abandon");
            myTrayIcon = null;
            myAction = null;
            server = null;

        } else {
            this.myTrayIcon = new MyTrayIcon(version);
            this.myAction = new MyActionImpl(myTrayIcon, version, assistanceVersion);

            server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setReuseAddress(false); // Peut etre interressant de tester ça, si ya des pbs de redémarage
            connector.setHost(
                    Boolean.getBoolean("reflex.mels.allowNonLocal") ? null /* toutes les interfaces */ : "localhost");
            connector.setPort(port);
            server.setConnectors(new Connector[] { connector });


            // Crée le gestionnaire de la Servlet Principale
            ServletContextHandler ctxHandler = new ServletContextHandler();
            ctxHandler.setContextPath( "/" );
            // With no default servlet, requests whose path has no servlet mapping fall through to
            // the MyHandler set below.
            ctxHandler.getServletHandler().setEnsureDefaultServlet(false);

            // Empêche la gestion des Socket web par le handler de ressources statiques
            ctxHandler.addServlet(ServletHandler.Default404Servlet.class, "/kapnlink/ws");
            ctxHandler.getServletHandler().setHandler(new MyHandler(this.myAction));

            NativeWebSocketServletContainerInitializer.configure(ctxHandler, new NativeWebSocketServletContainerInitializer.Configurator()
            {
                @Override
                public void accept(ServletContext servletContext, NativeWebSocketConfiguration wsContainer)
                {
                    wsContainer.getPolicy().setIdleTimeout(300000);
                    // This path must match the Default404Servlet mapping above. The idle timeout
                    // is 300000 ms, which is 5 minutes.
                    wsContainer.addMapping("/kapnlink/ws", KLSignEventSocket.class);
                }
            });
            try
            {
                // A failure is only logged. Jetty still starts and serves HTTP without the
                // WebSocket endpoint.
                WebSocketUpgradeFilter.configure(ctxHandler);
            }
            catch (ServletException se){
                logger.fatal("Impossible de mettre en place les WebSocket, la signature via Kap&Link sera indisponible", se);
            }

            // Ajoute les handlers à Jetty
            server.setHandler(ctxHandler);
            logger.info("-------------------------------------");
        }
    }

    /**
     * Called to start the service.  The service should perform the majority
     *  of its initialization here.  The Start method does not need to return
     *  until the service has completely initialized and is ready to serve requests.
     *
     * If this method calls System.exit, then the exit code will be reported back to
     *  the native Wrapper code.  The Wrapper listener will not receive the ControlEvent.SERVICE_STOPPED
     *  event in this case.
     * It is always best to call the WrapperManager.stop() method for consistency.
     *
     * If this method throws an exception, then the JVM will be shutdown and the exit
     *  code will be set to WrapperManager.EXIT_CODE_START_FAILED.
     *
     * NOTE - If your Start method does not return quickly, the entire JVM will
     *  remain in the 'Starting' state until the Start method returns.  The only
     *  way to interrupt the Start method is to fully shutdown the JVM.
     *
     * @param args List of arguments passed to the application.
     *
     * @return Can be one of 3 values.  The exit code will be used as the
     *         process exit code if System.exit is called.
     *       null - The Start method has successfully completed.
     *       Integer(0) - The Start method has successfully completed,
     *                    but System.exit will be called with an exit
     *                    code of 0.
     *       Integer(n) - An error has occurred.  The value will be used
     *                    as the exit code when the JVM exits.
     */
    public Integer start(String[] args) {
        // server is null only when the single-instance lock was not obtained.
        if (server != null) {
            logger.info("Jetty state : " + server.getState());
            try {
                try {
                    server.start();
                } catch (IOException ioe) {
                    // Jetty 9.4 signale un port occupé par une IOException causée par une BindException
                    throw ioe.getCause() instanceof BindException ? (BindException) ioe.getCause() : ioe;
                }
                logger.info("Jetty is started...");
            } catch (BindException bindException) {
                // Asks the wrapper for one more hour (60 * 60 * 1000 = 3,600,000 ms) of start
                // time, so it does not kill the JVM while the modal dialogs wait for the user.
                WrapperManager.signalStarting(60 * 60 * 1000);
                logger.error("Erreur de mise en écoute au démarrage, demande de reconfiguration", bindException);
                JOptionPane.showMessageDialog(null, "Le port TCP " + MyEasyLocalServiceConfiguration.getInstance().getPort() + " semble déjà utilisé par une autre application que " + APPLICATION_NAME + " (" + bindException.getLocalizedMessage() + ")\n" + "Cliquez sur OK pour ouvrir l'interface de configuration et modifier le port d'écoute", "Impossible de démarrer " + APPLICATION_NAME, JOptionPane.WARNING_MESSAGE);
                Image image32Px = MyTrayIcon.getIconImage();
                ParamDialog paramDialog = new ParamDialog(null, version, image32Px);
                paramDialog.setVisible(true);
                // The JVM is restarted so that the port chosen in the dialog is read again when
                // the server is built in the constructor.
                WrapperManager.restart();
            } catch (Exception e) {
                WrapperManager.signalStarting(60 * 60 * 1000);
                logger.error("Erreur inconnue lors du démarrage du serveur", e);
                JOptionPane.showMessageDialog(null, "Une erreur inconnue est survenue lors du démarrage de " + APPLICATION_NAME + " contactez l'assistance.\n" + "Plus d'informations peuvent être disponibles dans les fichiers journaux.\n" + "L'application va maintenant se terminer", "Impossible de démarrer " + APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
                logger.error("server.start() : " + e.getMessage());
                // A non-null value makes the wrapper end the JVM with this exit code.
                return 1;
            }
            logger.info("Jetty state : " + server.getState());
            myTrayIcon.start();

            // This runs when the setting is TRUE or unset (null). It is skipped only when the
            // setting is explicitly FALSE.
            if (!Boolean.FALSE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
                AreaFse areaFse = new AreaFse();
                if (Platform.isWindows()) {
                    areaFse.onStartAreaFse(false, false);
                } else {
                    // Outside Windows, the reader is detected only while the setting is still
                    // unknown. The area lock is deleted in every case that reaches this block.
                    if (MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected() == null) {
                        areaFse.svLecteurConnectedMacOs();
                    }
                }
                areaFse.deleteAreaFseLock();
            }

            // This runs after Jetty and the tray icon are started, and only on this branch, where
            // myAction is non-null.
            controleVersionAssitance();
            corrigeNfcTimeout();

            return null;

        }else {
            // The constructor could not take the single-instance lock. The wrapper is told to stop
            // with code 0, and start returns normally.
            WrapperManager.stopAndReturn(0);
            return null;
        }
    }

    /**
     * Relève le timeout NFC à 10 s'il est inférieur à cette valeur.
     */
    private void corrigeNfcTimeout() {
        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
        // Only values below 10 are raised to 10. A value of 10 or more is left unchanged and
        // nothing is written.
        if (configuration.getSvNfcTimeout() < 10){
            try {
                configuration.setSvNfcTimeout(10);
                configuration.commit();
            } catch (IOException ioe) {
                String libelle = "Erreur lors de l'enregistrement de la configuration - svLecteurConnected";
                logger.info(libelle, ioe);
            }
        }
    }

    /**
     * Called to stop the service.  This method does not need to return until the
     *  service has completely stopped.
     * <p>
     * If this method calls System.exit, then the exit code will be reported back to
     *  the native Wrapper code.  The Wrapper listener will not receive the ControlEvent.SERVICE_STOPPED
     *  event in this case.
     * It is always best to call the WrapperManager.stop() method for consistency.
     *
     * @param exitCode The suggested exit code that will be returned to the OS
     *                 when the JVM exits.
     *
     * @return The exit code to actually return to the OS.  In most cases, this
     *         should just be the value of exitCode, however the listener is
     *         free to return a different exit code if it wants to.
     */
    public int stop(int exitCode) {
        // Each field is checked for null, because a run that lost the lock never created them.
        if (server != null) {
            //Arret de Jetty
            try {
                server.stop();
            } catch (Exception e) {
                logger.error("server.stop() : ", e);
            }
            logger.info("Jetty is stopped...");
            logger.info("Jetty state : " + server.getState());
        }
        //Arret TrayIcone et Timer
        if (myTrayIcon != null) {
            myTrayIcon.stop();
        }
        return exitCode;
    }

    /**
     * Called whenever the native wrapper code traps a system control signal
     *  against the Java process.  It is up to the callback to take any actions
     *  necessary.  Possible values are: WrapperManager.WRAPPER_CTRL_C_EVENT,
     *  WRAPPER_CTRL_CLOSE_EVENT, WRAPPER_CTRL_LOGOFF_EVENT, or WRAPPER_CTRL_SHUTDOWN_EVENT
     *
     * @param event The system control signal.
     */
    public void controlEvent(int event) {
        logger.info("controlEvent : " + event);

        // Every control event stops the JVM except logoff. A logoff stops it only for a console
        // launch that does not ignore user logoffs, so a service survives the user logging off.
        if (
                (event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
                        || (
                        !WrapperManager.isLaunchedAsService() && !WrapperManager.isIgnoreUserLogoffs())
                ) {
            WrapperManager.stopAndReturn(0);
        }
    }

    public static void doAutomaticStart() {
        WinRegistryUtil winRegistryUtil = new WinRegistryUtil();
        String valeur = "\"C:\\Program Files (x86)\\" + APPLICATION_NAME + "\\bin\\" + APPLICATION_NAME + ".exe\"";
        String nom = APPLICATION_NAME;
        // The 32-bit registry view under HKEY_LOCAL_MACHINE is written, matching the hard-coded
        // "Program Files (x86)" path. The value is quoted because the path contains spaces.
        String nomClef = "SOFTWARE\\wow6432node\\Microsoft\\Windows\\CurrentVersion\\Run";
        logger.info("ajout clef registre : '" + nomClef + "', '" + nom + "', '" + valeur + "'");
        try {
            // 0x80000002 = HKEY_LOCAL_MACHINE
            winRegistryUtil.writeStringValue(0x80000002, nomClef, nom, valeur);
        } catch (Exception e) {
            logger.error("Erreur lors de l'enregistrement de l'application pour démarrage automatique", e);
        }
    }

    public static void main(String[] args) throws Exception {
        WrapperManager.start(new MyEasyLocalService(), args);
    }

    public static String getVersion() {
        return version;
    }

    public static boolean isTestMode() {
        // Only "true", ignoring case, enables test mode. An absent property or any other value
        // leaves it off.
        return "true".equalsIgnoreCase(System.getProperty("reflex.mels.testMode", "false"));
    }

    /**
     * The caller owns the returned stream and must close it. The classpath image is used when the
     * property is absent or the file cannot be opened.
     */
    public static InputStream getTestImage() {
        if (System.getProperty("reflex.mels.testImage") != null) {
            try {
                return new FileInputStream(new File(System.getProperty("reflex.mels.testImage")));
            } catch (IOException ioe) {
                logger.warn("Unable to open test image " + System.getProperty("reflex.mels.testImage") + ", falling back to default one", ioe);
            }
        }

        return MyEasyLocalService.class.getResourceAsStream("/test-image.jpg");
    }

    private void controleVersionAssitance() {
        if (Platform.isMac()) {
            return;
        }
        // Only the first line of the file is read, as the target version. An empty file gives
        // null, which is logged, and the file is kept.
        File fichier = MyUtil.fileAssistanceVersion();

        if (fichier.exists()) {
            logger.info("Fichier " + fichier.getAbsolutePath() + "existant");
            AssistanceResponse assistanceResponse = null;
            try (BufferedReader br = new BufferedReader(new FileReader(fichier))) {
                String versionPourMaj = br.readLine();
                if (versionPourMaj != null) {
                    logger.info("Mise à jour assistance.exe utilisé lors du update/assistance - version " + versionPourMaj);
                    assistanceResponse = myAction.onUpdateAssistance(versionPourMaj);
                } else {
                    logger.error("La version d'assistance est nulle");
                }

            } catch (IOException e) {
                logger.error("Erreur lors de la lecture du fichier : " + e.getMessage());
            }

            // The file is deleted only after an update with error code 0. A failed or unread
            // update leaves it in place, so it is tried again on the next start.
            if (assistanceResponse != null && assistanceResponse.getErrCode() == 0) {
                boolean isDeleted = FileUtils.deleteQuietly(fichier);
                logger.info(isDeleted ? "Fichier " + fichier.getAbsolutePath() + " supprimé" : "Erreur suppression du fichier " + fichier.getAbsolutePath());
            }
        }
    }
}
