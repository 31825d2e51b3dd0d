/*
 * Builds the system tray icon and its popup menu, whose entries call MyAction for assistance and
 * updates, open the port settings dialog, or stop the wrapper. Nothing is shown until start adds
 * the icon to the tray, and stop removes it. When the platform has no system tray, the icon and
 * menu are null, and start, stop and showPopupMenu do nothing. A port change is saved through
 * MyEasyLocalService.updateConfigPort and applied by restarting the JVM.
 */
package com.sollanor;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyTrayIcon
{
  private static final Logger logger = Logger.getLogger(MyTrayIcon.class);

  private final PopupMenu popupMenu;
  private final TrayIcon  trayIcon;

  /**
   * Not set by the constructor; the Assistance and update entries rely on setMyAction having been
   * called before they are clicked.
   */
  private MyAction myAction;

  private String version = null;

  private int runningPort;
  /**
   * Port offered as the default in the settings dialog, kept apart from the port the server is
   * actually using.
   */
  private int defautPort;

  private ParamDialog paramDialog = null;

  private Image iconImage = null;

  public MyTrayIcon(String version) {
    this(version, 9000, 9000);
  }

  public MyTrayIcon(String version, int runningPort, int defautPort) {
    this.version = version;
    this.runningPort = runningPort;
    this.defautPort = defautPort;

    if (SystemTray.isSupported()) {
      iconImage = MyTrayIcon.getIconImage();
      popupMenu = new PopupMenu();
      MenuItem assistance = new MenuItem("Assistance");
      assistance.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          myAction.onAssistance();
        }
      });
      popupMenu.add(assistance);
      MenuItem majItem = new MenuItem("Mise à jour");
      majItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          myAction.onUpdate();
        }
      });
      popupMenu.add(majItem);

      popupMenu.addSeparator();
      MenuItem configureItem = new MenuItem("Configurer");
      configureItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          logger.info("configuration demandée - port actuel : " + runningPort);
          actionParamDialog();
        }
      });
      popupMenu.add(configureItem);
      popupMenu.addSeparator();
      MenuItem fermerItem = new MenuItem("Fermer");
      fermerItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          logger.info("Fermeture demandée...");
          // Asks the wrapper to stop the JVM with code 0, which calls MyEasyLocalService.stop to
          // shut Jetty down and remove this icon.
          WrapperManager.stop(0);
        }
      });
      popupMenu.add(fermerItem);
      trayIcon = new TrayIcon(iconImage, "MyEasyLocalService " + version, popupMenu);
      trayIcon.setImageAutoSize(true);
    } else {
      popupMenu = null;
      trayIcon = null;
    }
  }

  public static Image getIconImage() {
    final Toolkit kit = Toolkit.getDefaultToolkit();
    // The relative name is resolved against the MyEasyLocalService package, so the PNG must sit in
    // com/sollanor on the classpath.
    Image image = kit.getImage(MyEasyLocalService.class.getResource("trayicon-1.11.png"));
    return image;
  }

  private void actionParamDialog() {
    final ResultListener resultListener = new ResultListener() {
      public void notify(boolean ok, Integer newPort) {
        if (ok) {
          logger.info("after config -- " + runningPort + " -> " + newPort);
          // newPort is unboxed for the comparison. For example, running on 9000 and choosing 9001
          // writes the file and restarts, while choosing 9000 again does nothing.
          if (newPort != runningPort) {
            try {
              MyEasyLocalService.updateConfigPort(newPort);
              WrapperManager.restart();
            } catch (Exception e) {
              logger.error(e);
              // If writing or restarting fails, the user is told the port stayed the same.
              new MessageBox(null, "La modification n'a pas pu être écrite,  le port n'a pas été changé.", false, iconImage);
            }
          }
        }
      }
    };
    
    // The dialog is built once and reused, so it keeps the listener and port values from the first
    // call.
    if (paramDialog == null) {
      paramDialog = new ParamDialog(null, version, runningPort, defautPort, iconImage, resultListener);
    }
    paramDialog.setVisible(true);
  }

  public void start() {
    if (this.trayIcon != null) {
      try {
        SystemTray.getSystemTray().add(trayIcon);
      } catch (AWTException e) {
        logger.info("Impossible d'ajouter un trayIcon.");
      }
    }
  }

  public void stop() {
    if (this.trayIcon != null) {
      SystemTray.getSystemTray().remove(this.trayIcon);
    }
  }

  public void showPopupMenu(boolean show) {
    if (popupMenu == null) {
      return;
    }
    // With show true the menu is attached only when none is attached, and show false detaches it;
    // show true with a menu already attached leaves it as it is.
    if (show && this.trayIcon.getPopupMenu() == null) {
      this.trayIcon.setPopupMenu(this.popupMenu);
      return;
    }
    if (!show) {
      this.trayIcon.setPopupMenu(null);
      return;
    }
  }

  /**
   * Shows an info balloon from the tray icon and also logs the text.
   */
  public void messageInfo(String message) {
    trayIcon.displayMessage("MyEasyLocalService", message, TrayIcon.MessageType.INFO);
    logger.info(message);
  }

  public MyAction getMyAction() {
    return myAction;
  }

  public void setMyAction(MyAction myAction) {
    this.myAction = myAction;
  }

  public interface ResultListener
  {
    void notify(boolean ok, Integer newPort);
  }

  class AboutDialog extends Dialog
  {
    public AboutDialog() {
      super(null, true);
      setBackground(Color.gray);
      setLayout(new BorderLayout());
      Panel panel = new Panel();
      panel.add(new Button("Close"));
      add("South", panel);
      setSize(200, 200);

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
          dispose();
        }
      });
    }

    /**
     * Uses the old AWT action event: a click on the Close button passes its label as arg, which
     * closes the dialog.
     */
    public boolean action(Event evt, Object arg) {
      if (arg.equals("Close")) {
        dispose();
        return true;
      }
      return false;
    }

    public void paint(Graphics g) {
      g.setColor(Color.white);
      g.drawString("TutorialsPoint.Com", 25, 70);
      g.drawString("Version 1.0", 60, 90);
    }
  }
}
