/*
 * Runs a localhost-only Jetty server under the Java Service Wrapper. The constructor reads the
 * version from the classpath and the port from a per-user config file, then takes the
 * single-instance lock and builds the tray icon, the MyActionImpl and the MyHandler that routes
 * requests to it. If the lock is refused it stops early instead. The wrapper then calls start,
 * stop and controlEvent. When the port is taken, start lets the user pick another, saves it with
 * updateConfigPort and restarts the JVM, so the constructor reads the new port.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.awt.Image;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyEasyLocalService implements WrapperListener
{
  private static final Logger logger = Logger.getLogger(MyEasyLocalService.class);

  private final String version;

  /**
   * Port used when the config file is missing or unreadable or has no valid port entry; start also
   * shows it in the settings dialog.
   */
  private final int defaultPort = 9000;

  private int port = defaultPort;

  private final MyTrayIcon myTrayIcon;
  private final MyAction   myAction;

  private final Server  server;
  private final MyHandler myHandler;

  public MyEasyLocalService() throws IOException {
    Properties properties = new Properties();
    InputStream is = null;
    try {
      is = Thread.currentThread().getContextClassLoader().getResourceAsStream("version.properties");
      properties.load(is);
      this.version = properties.getProperty("version");
    } finally {
      if (is != null) {
        is.close();
      }
    }
    String filename = getConfigFileName();
    logger.info("Chargement de la config : " + filename);

    properties = new Properties();
    is = null;
    try {
      is = new FileInputStream(filename);
      properties.load(is);
      // A missing port key makes parseInt throw, just as a missing file does; the catch only logs
      // it and the port stays at 9000.
      this.port = Integer.parseInt(properties.getProperty("port"));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    } finally {
      if (is != null) {
        is.close();
      }
    }

    logger.info("-------------------------------------");
    logger.info("MyEasyLocalService version=" + this.version);
    logger.info("-------------------------------------");

    logger.info("OS : " + System.getProperty("os.name"));
    logger.info("current directory=" + System.getProperty("user.dir"));
    logger.info("port : " + this.port);

    final String filelock = SingleInstanceLock.getLockFileName();
    if (SingleInstanceLock.lockExists()) {
      logger.warn("lockFile : " + filelock + " existe déja");
    } else {
      logger.info("lockFile : " + filelock);
    }

    // When the lock is refused, every remaining final field is set to null and the constructor
    // returns, so start sees a null server and asks the wrapper to stop.
    if (!SingleInstanceLock.lock("http://127.0.0.1:" + this.port)) {
      logger.warn("instance déja bloquee, abandon");
      this.myTrayIcon = null;
      this.myAction = null;
      this.server = null;
      this.myHandler = null;
      return;
    }

    this.myTrayIcon = new MyTrayIcon(version, port, defaultPort);
    this.myAction = new MyActionImpl(myTrayIcon, version);

    this.server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    // With address reuse off, a port already in use makes server.start throw BindException, which
    // start handles by asking for a new port.
    connector.setReuseAddress(false);
    connector.setHost("localhost");
    connector.setPort(port);
    this.server.setConnectors(new Connector[]{connector});
    
    this.myHandler = new MyHandler(myAction);
    this.server.setHandler(myHandler);
  }

  private static String getConfigFileName() {
    return getLogDir() + "config.properties";
  }

  /**
   * Builds user.home plus .MyEasyLocalService with a trailing separator, e.g.
   * C:\Users\x\.MyEasyLocalService\ on Windows once slashes become backslashes; the config file
   * sits in the same folder.
   */
  public static String getLogDir() {
    String log = System.getProperty("user.home") + "/.MyEasyLocalService/";
    if (Platform.isWindows()) {
      log = log.replace('/', '\\');
    }
    return log;
  }

  /**
   * Returning null tells the wrapper the start succeeded; returning 1 reports a failed start for
   * any error other than a bind failure.
   */
  public Integer start(String[] args) {
    if (this.server != null) {
      logger.info("Jetty state : " + this.server.getState());
      try {
        this.server.start();
      } catch (BindException bindEx) {
        logger.error("server.start() : " + bindEx.getMessage());
        Image iconImage = MyTrayIcon.getIconImage();
        // The dialog gets the current port as both running and default value. On OK the chosen
        // port is written to the config file, and the restart below relaunches the JVM so the
        // constructor picks it up.
        ParamDialog paramDialog = new ParamDialog(null, this.version, port, port, iconImage, new MyTrayIcon.ResultListener() {
          public void notify(boolean ok, Integer newPort) {
            if (ok) {
              try {
                updateConfigPort(newPort);
              } catch (IOException e) {
                logger.error(e);
              }
            }
          }
        });
        paramDialog.setVisible(true);
        WrapperManager.restart();
      } catch (Exception e) {
        logger.error("server.start() : " + e.getMessage());
        return 1;
      }
      logger.info("Jetty is started...");
      logger.info("Jetty state : " + this.server.getState());
      myTrayIcon.start();
    } else {
      WrapperManager.stopAndReturn(0);
    }
    return null;
  }

  /**
   * Stops Jetty and removes the tray icon, logging a failed server stop instead of aborting, and
   * hands the wrapper's exit code back unchanged.
   */
  public int stop(int exitCode) {
    if (this.server != null) {
      try {
        this.server.stop();
      } catch (Exception e) {
        logger.error("server.stop() : ", e);
      }
      logger.info("Jetty is stopped...");
      logger.info("Jetty state : " + this.server.getState());
    }
    if (myTrayIcon != null) {
      myTrayIcon.stop();
    }
    return exitCode;
  }

  /**
   * Remarque :
   * pour empecher le redarrage quand l'utilisateur courant est deconnecte il faut que la valeur ignore_user_logoffs=TRUE dans le fichier wrapper.conf
   *
   * @param event evenement de controle recu du wrapper
   */
  public void controlEvent(int event) {
    logger.info("controlEvent : " + event);

    // A logoff is ignored when running as a service or when the wrapper is set to ignore logoffs;
    // any other event, such as Ctrl-C, stops the JVM with code 0.
    if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
        && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs()))
    {
      // no-op
    } else {
      WrapperManager.stopAndReturn(0);
    }
  }

  /**
   * inscription de l'auto-demmarrage dans la base registre de windows
   */
  public static void doAutomaticStart() {
    new WinRegistryUtil();

    String applicationName = "MyEasyLocalService";

    String wrapperBase = "C:\\Program Files (x86)\\" + applicationName;

    // Builds the quoted command line that runs wrapperw.exe with -c and the wrapper.conf path;
    // this is the value Windows runs at user logon from the Run key.
    String application = "\"" + wrapperBase + "\\bin\\wrapperw.exe\" -c \"" + wrapperBase + "\\conf\\wrapper.conf" + "\"";
    try {
      WinRegistryUtil.writeStringValue(
          // HKEY_CURRENT_USER
          0x80000001,
          "Software\\Microsoft\\Windows\\CurrentVersion\\Run",
          applicationName,
          application);
    } catch (IllegalArgumentException e) {
      logger.error(e);
    } catch (IllegalAccessException e) {
      logger.error(e);
    } catch (InvocationTargetException e) {
      logger.error(e);
    }
  }

  public static void main(String[] args) throws Exception {
    // Start the application.  If the JVM was launched from the native
    //  Wrapper then the application will wait for the native Wrapper to
    //  call the application's start method.  Otherwise the start method
    //  will be called immediately.
    WrapperManager.start(new MyEasyLocalService(), args);
  }

  /**
   * Replaces the whole config file with a single entry, so newPort 9001 gives port=9001 under the
   * comment header, and any other keys are dropped.
   */
  public static void updateConfigPort(Integer newPort) throws IOException {
    Properties properties = new Properties();
    OutputStream os = null;
    os = new FileOutputStream(getConfigFileName());
    properties.setProperty("port", ""+newPort);
    properties.save(os, "modif par MELS");
    if (os != null) {
      os.close();
    }
  }
}
