/*
 * Builds and runs the service's system-tray icon. The constructor assembles a popup menu whose
 * items hand off to a MyAction handler, an AreaFse instance, the configuration dialog or the
 * service wrapper's stop, and it picks an icon image from the configuration state. When the system
 * tray is unsupported, trayIcon and popupMenu both stay null, and the methods that use them skip
 * their tray work. start adds the icon to the tray and stop removes it; tooltips, notifications
 * and menu attachment can change in between. Both dialogs are created on first use and reused
 * afterwards.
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

	/**
	 * Handler for the Assistance, update and restart items. It is read when an item is clicked,
	 * not when the menu is built, so setMyAction must have been called before those items are
	 * used.
	 */
	private MyAction myAction;
	private String version = null;
	private final TrayIcon trayIcon;
	private final PopupMenu popupMenu;
	
	private ParamDialog paramDialog = null;
	private AreaFseDialog areaFseDialog = null;
	private Image iconImage = null;

	public MyTrayIcon(String version) {
		this.version = version;
		// Created even without tray support; the AreaFse menu lambda below captures it.
		final AreaFse areaFse = new AreaFse(this);
		if (!SystemTray.isSupported()) {
			this.popupMenu = null;
			this.trayIcon = null;
		} else {
			iconImage = MyTrayIcon.getIconImage();

			popupMenu = new PopupMenu();
			final MenuItem assistanceItem = new MenuItem("Assistance");
			assistanceItem.addActionListener(e -> myAction.onAssistance());
			popupMenu.add(assistanceItem);

			// The AreaFse item is added only when isSvLecteurConnected returns TRUE;
			// Boolean.TRUE.equals treats a null result as false.
			if (Boolean.TRUE.equals(MyEasyLocalServiceConfiguration.getInstance().isSvLecteurConnected())) {
				final MenuItem lancerAreaFseItem = new MenuItem("AreaFse");
				lancerAreaFseItem.addActionListener(e -> {
					// An error code of 1 from the start attempt triggers the first-installation
					// routine; any other code ends the action here.
					if (areaFse.onStartAreaFse(false, false).getErrCode() == 1)
						areaFse.areaFseFirstInstallation();
				});
				popupMenu.add(lancerAreaFseItem);
			}
			
			final MenuItem updateItem = new MenuItem("Mise à jour");
			updateItem.addActionListener(e -> myAction.onUpdate(false, null));
			// The update item stays visible but is greyed out when isInfogerance is true.
			updateItem.setEnabled(!MyEasyLocalServiceConfiguration.getInstance().isInfogerance());
			popupMenu.add(updateItem);

			if (Platform.isWindows()) {
				final MenuItem restartItem = new MenuItem(
						"Redémarrer '" + MyEasyLocalService.APPLICATION_SHORT_NAME.toUpperCase() + "'");
				restartItem.addActionListener(e -> {
					myAction.onRestart();
				});
				popupMenu.add(restartItem);
			}
				
			popupMenu.addSeparator();
			final MenuItem configureItem = new MenuItem("Configurer");
			configureItem.addActionListener(e -> {
				logger.info("configuration demandée - port actuel : " + MyEasyLocalServiceConfiguration.getInstance().getPort());
				actionParamDialog();
			});
			popupMenu.add(configureItem);

			popupMenu.addSeparator();
			final MenuItem fermerItem = new MenuItem("Fermer");
			fermerItem.addActionListener(e -> {
				logger.info("Fermeture demandée...");
				// Stops the JVM through the Java Service Wrapper with exit code 0.
				WrapperManager.stop(0);
			});
			popupMenu.add(fermerItem);

			// The tooltip argument is null here and is filled by resetTooltip right after.
			trayIcon = new TrayIcon(iconImage, null, popupMenu);
			trayIcon.setImageAutoSize(true);
			resetTooltip();
		}
	}

	public static boolean isAdminWindows() {
        return true;
    }

	/**
	 * Picks the icon resource in priority order: the infogere variant when isInfogerance is true,
	 * then ok when isFullyOperational, else warning. Each file name is APPLICATION_SHORT_NAME plus
	 * a suffix, resolved relative to MyEasyLocalService's class location.
	 */
	public static Image getIconImage() {
		final Toolkit kit = Toolkit.getDefaultToolkit();
		if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance())
			return kit.getImage(MyEasyLocalService.class
					.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-infogere.png"));
		if (isFullyOperational())
			return kit.getImage(MyEasyLocalService.class
					.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-ok.png"));
		return kit.getImage(MyEasyLocalService.class
				.getResource(MyEasyLocalService.APPLICATION_SHORT_NAME + "-trayicon-warning.png"));
	}

	/**
	 * Returns false only on Windows when isAdminWindows reports false; every other platform counts
	 * as fully operational.
	 */
	private static boolean isFullyOperational() {
		// Windows : il faut avoir les droits d'administration
		if (Platform.isWindows() && !isAdminWindows())
			return false;
		return true;
	}

	private void actionParamDialog() {
		// The dialog is built once with the version and icon current at that time, then only shown
		// again.
		if (paramDialog == null)
			paramDialog = new ParamDialog(null, version, iconImage);
		paramDialog.setVisible(true);
	}

	public void start() {
		if (trayIcon != null) {
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (final AWTException e) {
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
	 * The menu is attached only when none is set, so repeated show calls do nothing more; hiding
	 * detaches it. trayIcon is not null-checked because the constructor sets both fields or
	 * neither.
	 */
	public void showPopupMenu(boolean show) {
		if (popupMenu == null)
			return;
		if (show && trayIcon.getPopupMenu() == null)
			trayIcon.setPopupMenu(popupMenu);
		else if (!show)
			trayIcon.setPopupMenu(null);
	}

	/**
	 * The tooltip is APPLICATION_NAME, the version and an optional second line. The isInfogerance
	 * note takes precedence over the limited-rights note.
	 */
	public void resetTooltip() {
		String information = "";
		if (MyEasyLocalServiceConfiguration.getInstance().isInfogerance())
			information = "\nPoste infogéré";
		else if (!isFullyOperational())
			information = "\nFonctionnalités limitées (droits d'administrateur absents)";
		if (trayIcon != null)
			trayIcon.setToolTip(MyEasyLocalService.APPLICATION_NAME + " " + version + information);
	}

	public void setTooltip(String toolTip) {
		if (trayIcon != null)
			trayIcon.setToolTip(toolTip);
	}

	/**
	 * A balloon appears only with tray support, but the message is always logged.
	 */
	public void showNotification(String message, TrayIcon.MessageType messageType) {
		if (trayIcon != null) {
			trayIcon.displayMessage(MyEasyLocalService.APPLICATION_NAME, message, messageType);
		}
		logger.info(message);
	}

	public MyAction getMyAction() {
		return myAction;
	}

	public void setMyAction(MyAction myAction) {
		this.myAction = myAction;
	}
	
	public void areaFseDialogClose() {
		areaFseDialog.setVisible(false);
		areaFseDialog.onClose();
	}
	
	/**
	 * The dialog and its icons are fixed by the first call; later calls only change the title and
	 * show it again.
	 */
	public void areaFseDialogAffiche(final String title, final ImageIcon areaFseIcon) {
		if (areaFseDialog == null)
			areaFseDialog = new AreaFseDialog(null, iconImage, areaFseIcon);
		areaFseDialog.setTitle(title);
		areaFseDialog.setVisible(true);
	}
	
	public AreaFseDialog getAreaFseDialog() {
		return areaFseDialog;
	}

}
