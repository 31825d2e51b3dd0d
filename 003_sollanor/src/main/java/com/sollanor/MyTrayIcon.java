/*
 * Builds the system tray icon and its popup menu: assistance, an AreaFse entry when a reader is
 * configured, update, configuration and close. The icon image and tooltip depend on the
 * infogérance flag and on isFullyOperational. Menu listeners read myAction when clicked, so
 * setMyAction must run before the first click. When the system tray is unsupported, trayIcon and
 * popupMenu stay null: start, stop and showPopupMenu then do nothing, while the tooltip and
 * notification methods need a supported tray. The parameter and AreaFse dialogs are created on
 * first use and reused.
 */
package com.sollanor;

import com.sollanor.areafse.AreaFse;
import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

public class MyTrayIcon {

	private static final Logger logger = Logger.getLogger(MyTrayIcon.class);
	private final PopupMenu popupMenu;
	private final TrayIcon trayIcon;
	private MyAction myAction;
	private String version = null;
	private ParamDialog paramDialog = null;
	private AreaFseDialog areaFseDialog = null;
	private Image iconImage = null;


	public MyTrayIcon(String version) {

		this.version = version;
		// The AreaFse instance gets this tray so it can drive the tray's dialog; the AreaFse menu
		// listener keeps a reference to it.
		AreaFse areaFse = new AreaFse(this);

		if (SystemTray.isSupported()) {

			// Création de l'icone
			iconImage = getIconImage();
			// Création du Menu
			popupMenu = new PopupMenu();

			// Menu assistance
			MenuItem assistanceItem = new MenuItem("Assistance");
			assistanceItem.addActionListener(e-> myAction.onAssistance());
			popupMenu.add(assistanceItem);

			// Menu AreaFse
			if (Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
				MenuItem lancerAreaFseItem = new MenuItem("AreaFse");
				lancerAreaFseItem.addActionListener(e-> {
					if (areaFse.onStartAreaFse(false, false).getErrCode() == 1) { // 1 Installation première utilisation
						areaFse.areaFseFirstInstallation();
					}
				});
				popupMenu.add(lancerAreaFseItem);
			}

			// Menu mise à jour
			MenuItem updateItem = new MenuItem("Mise à jour");
			updateItem.addActionListener(e-> myAction.onUpdate(false, null));
			// Matches the /update endpoint, which also does nothing on an infogéré workstation.
			updateItem.setEnabled(! MyEasyLocalServiceConfiguration.getInstance().isInfogerance());
			popupMenu.add(updateItem);

			popupMenu.addSeparator();

			// Menu configuration
			MenuItem configureItem = new MenuItem("Configurer");
			configureItem.addActionListener(e-> {
				logger.info("configuration demandée - port actuel : " + MyEasyLocalServiceConfiguration.getInstance().getPort());
				actionParamDialog();
			});
			popupMenu.add(configureItem);

			popupMenu.addSeparator();

			// Menu de fermeture
			MenuItem fermerItem = new MenuItem("Fermer");
			fermerItem.addActionListener(e-> {
				logger.info("Fermeture demandée...");
				// Stops the JVM through the service wrapper with exit code 0.
				WrapperManager.stop(0);
			});
			popupMenu.add(fermerItem);

			// Creation du trayIcon
			trayIcon = new TrayIcon(iconImage, null, popupMenu);
			// Scales the image to the size the tray gives the icon.
			trayIcon.setImageAutoSize(true);

			resetTooltip();

		} else {
			popupMenu = null;
			trayIcon = null;
		}
	}

	public static boolean isAdminWindows() {
		// Les droits administrateur sont toujours considérés comme présents
		return true;
	}


	public static Image getIconImage() {
		Toolkit kit = Toolkit.getDefaultToolkit();
		// Infogérance is checked first, so an infogéré workstation always shows that icon whatever
		// its rights.
		if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
			return kit.getImage(MyEasyLocalService.class.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-infogere.png"));
		} else if (isFullyOperational()) {
			return kit.getImage(MyEasyLocalService.class.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-ok.png"));
		} else {
			return kit.getImage(MyEasyLocalService.class.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-warning.png"));
		}

	}

	/**
	 * Les fonctionnalités du module ne sont toutes disponibles sous Windows que si le service est en admin.
	 * @return <code>true</code> si le poste n'est pas sous Windows ou dispose des droits administrateur
	 */
	private static boolean isFullyOperational() {
		logger.info("isFullyOperational // (Platform.isWindows()) == false : " + Platform.isWindows() + " || " + "(isAdminWindows() == true) : " + isAdminWindows());
		// Returns false only on Windows when isAdminWindows reports no administrator rights.
		if (Platform.isWindows() && isAdminWindows() == false) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Affiche la configuration.
	 */
	private void actionParamDialog() {

		// Created once and reused, so the same dialog instance is shown on each later request.
		if (paramDialog == null) {
			paramDialog = new ParamDialog(null, version, iconImage);
		}
		paramDialog.setVisible(true);
	}

	/**
	 * Affiche l'icone du service.
	 */
	public void start() {
		if (trayIcon != null) {
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (AWTException e) {
				logger.info("Impossible d'ajouter un trayIcon.");
			}
		}
	}

	/**
	 * Cache l'icone du service.
	 */
	public void stop() {
		if (trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
		}
	}

	public void showPopupMenu(boolean isShow) {
		if (popupMenu == null) {
			return;
		}
		// With isShow true the menu is attached again only if it was removed; with false it is
		// removed, so clicking the icon then shows no menu.
		if (isShow && trayIcon.getPopupMenu() == null) {
			trayIcon.setPopupMenu(popupMenu);
		} else if (!isShow) {
			trayIcon.setPopupMenu(null);
		}
	}

	public void resetTooltip() {
		String information = "";
		if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance()) {
			information = "\nPoste infogéré";
		} else if (isFullyOperational() == false) {
			information = "\nFonctionnalités limitées (droits d'administrateur absents)";
		}
		// Example: on an infogéré workstation the tooltip reads the application name, a space, the
		// version, then a new line and "Poste infogéré".
		trayIcon.setToolTip(MyEasyLocalService.APPLICATION_NAME + " " + version + information);
	}

	public void setTooltip(String tooltip) {
		trayIcon.setToolTip(tooltip);
	}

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



	public void areaFseDialogClose() {
		// Requires an earlier call to areaFseDialogAffiche, since the dialog is created only
		// there.
		areaFseDialog.setVisible(false);
		areaFseDialog.onClose();
	}


	public void areaFseDialogAffiche(String title, ImageIcon areaFseIcon) {

		if (areaFseDialog == null) {
			// The icon passed on the first call is kept; later calls only change the title and
			// show the dialog again.
			areaFseDialog = new AreaFseDialog(null, iconImage, areaFseIcon);
		}

		areaFseDialog.setTitle(title);
		areaFseDialog.setVisible(true);
	}



	public AreaFseDialog getAreaFseDialog() {
		return areaFseDialog;
	}

}
