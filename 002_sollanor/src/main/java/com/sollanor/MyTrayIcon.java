package com.sollanor;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Gestion du TrayIcon.
 */
public class MyTrayIcon {

	private static final Logger logger = Logger.getLogger(MyTrayIcon.class);

	private final PopupMenu popupMenu;
	private final TrayIcon trayIcon;

	private MyAction myAction;
	private String version = null; // version de l'application
	private ParamDialog paramDialog = null;
	private java.awt.Image iconImage = null;

	/**
	 * When SystemTray is unsupported, popupMenu and trayIcon stay null. start, stop and
	 * showPopupMenu then do nothing.
	 */
	public MyTrayIcon(String version) {
		this.version = version;
		if (SystemTray.isSupported()) {
			iconImage = getIconImage();
			popupMenu = new PopupMenu();

			MenuItem menuItem = new MenuItem("Assistance");
			// The menu listeners use myAction, which stays null until setMyAction is called.
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					myAction.onAssistance();
				}
			});
			popupMenu.add(menuItem);

			menuItem = new MenuItem("Mise à jour");
			menuItem.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					myAction.onUpdate();
				}
			});
			popupMenu.add(menuItem);

			popupMenu.addSeparator();
			menuItem = new MenuItem("Configurer");
			menuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					logger.info("configuration demandée - port actuel : "
							+ MyEasyLocalServiceConfiguration.getInstance()
									.getPort());
					actionParamDialog();
				}
			});
			popupMenu.add(menuItem);

			popupMenu.addSeparator();
			menuItem = new MenuItem("Fermer");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.info("Fermeture demandée...");
					// c'est le WrapperManager qui prend soin d'arrêter l'application
					WrapperManager.stop(0);
				}
			});
			popupMenu.add(menuItem);

			// The tooltip is null here and is filled by resetTooltip just after.
			trayIcon = new TrayIcon(iconImage, null, popupMenu);
			trayIcon.setImageAutoSize(true);
			resetTooltip();
		} else {
			popupMenu = null;
			trayIcon = null;
		}
	}

	/**
	 * On utilise un détournement des préférences pour dire qu'on a des droits
	 * de type administrateur.
	 *
	 * @return Vrai si l'on peut écrire en HKLM, donc si on est administrateur
	 */
	public static boolean isAdminWindows() {
		// Probes for write access by adding and removing a throwaway key in the system preferences
		// root. Any exception counts as no admin rights.
		Preferences pref = Preferences.systemRoot();

		PrintStream systemErr = System.err;
		synchronized (systemErr) {
			// System.err is replaced during the probe and is always restored in finally, including
			// when the probe returns true.
			System.setErr(null);
			try {
				pref.put("foo", "bar"); // SecurityException on Windows
				pref.remove("foo");
				pref.flush(); // BackingStoreException on Linux
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				System.setErr(systemErr);
			}
		}
	}

	/**
	 * Choose image according to operating system and administrator rights
	 *
	 * @return Accorded image
	 */
	public static java.awt.Image getIconImage() {
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		// The resource name is APPLICATION_SHORT_NAME plus a suffix. getResource resolves it
		// relative to the package of MyEasyLocalService.
		if (isFullyOperational()) {
			return toolkit.getImage(MyEasyLocalService.class
					.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME
							+ "-trayicon-ok.png"));
		} else {
			return toolkit.getImage(MyEasyLocalService.class
					.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME
							+ "-trayicon-warning.png"));
		}
	}

	/**
	 * Les fonctionnalités sont 100% opérationnelles si on n'est pas sous Windows,
	 * ou s'il y a l'autorisation de mettre à jour le registre.
	 *
	 * @return true pour indiquer si l'utilisateur peut tirer complètement parti du service local
	 */
	private static boolean isFullyOperational() {
		// On Windows this runs the preferences probe on every call, including each getIconImage
		// and resetTooltip.
		return !Platform.isWindows() || isAdminWindows();
	}

  private void actionParamDialog() {
		// The dialog is built on the first request and reused afterwards.
		if (paramDialog == null) {
			paramDialog = new ParamDialog(null, version, iconImage);
		}
		paramDialog.setVisible(true);
	}

	public void start() {
		if (trayIcon != null) {
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException ex) {
				logger.info("Impossible d'ajouter un trayIcon.");
			}
		}
	}

	public void stop() {
		if (trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
		}
	}

	/**
	 * Hide or show the trayIcon popup menu
	 *
	 */
	public void showPopupMenu(boolean visible) {
		if (popupMenu == null) {
			return; //Do nothing
		}
		// Showing attaches the menu only when none is attached, and hiding always detaches it.
		if (visible && trayIcon.getPopupMenu() == null) {
			trayIcon.setPopupMenu(popupMenu);
		} else if (!visible) {
			trayIcon.setPopupMenu(null);
		}
		
	}

	/**
	 * Place le texte de la tooltip de la trayicon à une valeur standard
	 */
	public void resetTooltip() {
		// The second line is added only when isFullyOperational is false.
		trayIcon.setToolTip(MyEasyLocalService.APPLICATION_NAME + " "+version+
                (isFullyOperational() ? "" : "\nFonctionnalités limitées (droits d'administrateur absents)"));
	}

	/**
	 * Permet de définir en dynamique un texte de la tooltip (par exemple pour indiquer autre chose)
	 * @param description
	 */
	public void setTooltip(String description) {
		trayIcon.setToolTip(description);
	}

	/**
	 * Le message s'affiche sous la trayIcon, ainsi que dans le log dans tous les cas
	 * @param message
	 * @param messageType
	 */
	public void showNotification(String message, TrayIcon.MessageType messageType) {
		trayIcon.displayMessage(MyEasyLocalService.APPLICATION_NAME, message, messageType);
		logger.info(message);
	}

	public MyAction getMyAction() {
		return myAction;
	}

	public void setMyAction(MyAction myAction) {
		this.myAction = myAction;
	}

}
