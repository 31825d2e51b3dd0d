/*
 * Modal AWT dialog for changing the service port, with buttons that restore the default port, add
 * a Windows autostart registry entry and open the log folder. Clicks arrive through the old
 * action(Event, Object) callback and are told apart by label text, so the label fields must match
 * the button captions. Closing first validates the typed port through controlePort. Only a
 * non-null result disposes the dialog and passes the port to the listener; otherwise the dialog
 * stays open.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;

class ParamDialog extends Dialog {
	static final int H_SIZE = 400;
	static final int V_SIZE = 200;
	private String version = null;
	private int runningPort;
	private int defautPort;
	private final int miniport = 1000;
	private final int maxiport = 32000;
	/**
	 * Shown as a label, drawn again by paint, and reused as the out-of-range error message.
	 */
	private String infoport = " Le Port doit être compris entre " + miniport + " et " + maxiport;
	private TextField textField = null;
	private Image iconImage;
	private MyTrayIcon.ResultListener resultListener;

	private final String demarAutoLib = "Ajouter";
	private final String closeLib = "Fermer";
	private final String defautLib = "Défaut";
	private final String parcourirLib = "Parcourir";

	public ParamDialog(Frame parent, String version, int runningPort, int defautPort, Image iconImage, MyTrayIcon.ResultListener resultListener) {
		super(parent, true);
		this.version = version;
		this.runningPort = runningPort;
		this.defautPort = defautPort;
		this.resultListener = resultListener;
		this.iconImage = iconImage;

		centerWindow(this);
		setBackground(Color.lightGray);

		// Six rows, filled by the six panels added below in that order.
		setLayout(new GridLayout(6, 1));

		setTitle("Paramétrage de MyEasyLocalService © Exemple Soft");
		if (resultListener != null) {
			setIconImage(iconImage);
		}

		Button closeButton = new Button(closeLib);
		Button defautButton = new Button(defautLib);
		Button autostartButton = new Button(demarAutoLib);
		Button parcourirButton = new Button(parcourirLib);
		Label label = new Label("Port : ");
		textField = new TextField();
		textField.setColumns(5);
		textField.setText(runningPort + "");

		Panel versionPanel = new Panel();
		versionPanel.add(new Label("MyEasyLocalService version " + version));

		Panel portPanel = new Panel();
		portPanel.add(label);
		portPanel.add(textField);
		portPanel.add(defautButton);

		Panel infoPanel = new Panel();
		infoPanel.add(new Label(infoport));

		Panel startAutoPanel = new Panel();
		Panel parcourirPanel = new Panel();
		parcourirPanel.add(new Label("Accès aux logs"));
		parcourirPanel.add(parcourirButton);

		Panel endPanel = new Panel();
		endPanel.add(closeButton);
		// On other platforms the autostart row stays empty but still takes its grid row.
		if (Platform.isWindows()) {
			startAutoPanel.add(new Label("Ajout de la clé dans le registre"));
			startAutoPanel.add(autostartButton);
		}

		add(versionPanel);
		add(portPanel);
		add(infoPanel);
		add(startAutoPanel);
		add(parcourirPanel);
		// GridLayout ignores the BorderLayout constraint, so this panel simply becomes the sixth
		// row.
		add(endPanel, BorderLayout.SOUTH);

		setSize(H_SIZE, V_SIZE);
	}

	/**
	 * Returns true only after a successful close. Every other click returns false, so the event is
	 * not marked handled.
	 */
	@Override
	public boolean action(Event evt, Object arg) {
		if (arg.equals(closeLib)) {
			Integer newPort = controlePort();
			if (newPort != null
) {
				dispose();
				if (resultListener != null) {
					resultListener.notify(true, newPort);
				}
				return true;
			}
		} else if (arg.equals(defautLib)) {
			textField.setText(defautPort + "");
		} else if (arg.equals(demarAutoLib)) {
			if (Platform.isWindows()) {
				MyEasyLocalService.doAutomaticStart();
				new MessageBox(null, "Ajout dans le registre effectuée, pensez à redémarrer l'ordinateur", false, iconImage);
			}
		} else if (arg.equals(parcourirLib)) {
			String path = MyEasyLocalService.getLogDir();
			String cmd = "";
			// Only macOS and Windows get an opener command; elsewhere this button does nothing.
			if (Platform.isMac()) {
				cmd = "open ";
			} else if (Platform.isWindows()) {
				cmd = "explorer ";
			}
			if (cmd != "") {
				try {
					// The command and the path are separate array items, so a path with spaces
					// reaches the opener as one argument.
					Runtime.getRuntime().exec(new String[] {cmd.trim(), path});
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Returns the port to apply, or null. For example, with 8080 running, typing 8080 returns it
	 * with no checks. Typing 500 shows the range message and returns null. Typing 9000 while it is
	 * free binds and closes a socket, then returns 9000. If 9000 is busy, it is kept only if the
	 * user confirms. Non-numeric text shows an error and returns null.
	 */
	private Integer controlePort() {
		Integer result = null;
		try {
			Integer i = Integer.parseInt(textField.getText().trim());
			if(!i.equals(runningPort)){
				if (i >= miniport && i <= maxiport) {
					result = i;
					ServerSocket socket = null;
					// Binding the port tells whether it is already in use
					try {
						socket = new ServerSocket(i);
					} catch (IOException e) {
						MessageBox confirmMessage = new MessageBox(null, "Le port " + i + " est déjà en cours d'utilisation. \n Confirmer la modification ?", true, iconImage);
						if (!confirmMessage.isOk) {
							result = null;
						}
					} finally {
						if (socket != null)
							try {
								socket.close();
							} catch (IOException ignore) {
							}
					}
				} else {
					new MessageBox(null, infoport, false, iconImage);
				}
			}else{
				result=i;
			}

		} catch (Exception e) {
			new MessageBox(null, "Valeur de port incorrecte", false, iconImage);
		}
		return result;
	}

	/**
	 * Uses the window's current size; for example, a 1920×1080 screen and a 400×200 window give
	 * (760, 440).
	 */
	public static void centerWindow(Window frame) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
		int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
		frame.setLocation(x, y);
	}

	/**
	 * (w + sw)/2 - sw equals (w - sw)/2 up to rounding, so with w 400 and sw 100 the text starts
	 * at x 150. A null height puts the baseline at mid-height.
	 */
	public void drawCenter(Graphics g, String m, Font font, Window frame, Integer height) {
		FontMetrics metrics = g.getFontMetrics(font);
		int sw = metrics.stringWidth(m);
		g.setFont(font);
		g.setColor(java.awt.Color.BLACK);
		if (height == null) {
			height = frame.getHeight() / 2;
		}
		g.drawString(m, (frame.getWidth() + sw) / 2 - sw, height );
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(Color.white);
		Font font = getFont();
		drawCenter(g, "MyEasyLocalService version " + version, font, this, 66);
		drawCenter(g, infoport, font, this, 126);
	}

	/**
	 * Opens the dialog on its own with sample ports and no listener, for manual checking.
	 */
	public static void main(String[] args) {
		new ParamDialog(null, "1.01", 1, 2, null, null).setVisible(true);
	}
}
