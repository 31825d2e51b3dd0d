package com.sollanor;

import com.sun.jna.Platform;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Fenêtre de paramétrage de l'application
 */
@SuppressWarnings("serial")
class ParamDialog extends JDialog implements ActionListener {

	private static final Logger LOGGER = Logger.getLogger(ParamDialog.class);

	/** Port minimum valide pour réseaux TCP/UDP */
	private static final int PORT_MIN = 1;
	
	/** Port maximum valide pour réseaux TCP/UDP */
	private static final int PORT_MAX = 65535;

	/** Port d'écoute du service */
	private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(9000, PORT_MIN, PORT_MAX, 1));
	
	private final JButton defaultPortButton = new JButton("Défaut");
	
	/** Demande ou pas la fermeture automatique de la fenêtre du scanner à l'issue d'une numérisation */
	private final JCheckBox autocloseScanWindowBox = new JCheckBox("Fermer automatiquement l'interface du scanner à l'issue d'une numérisation");
	
	private final JButton enableAutoStartButton = new JButton("Activer");
	
	private final JButton showLogsButton        = new JButton("Afficher");
	
	private final JButton disableUacButton		= new JButton("Désactiver");
	
	/** Bouton valider et fermer, le seul actif (en dehors du bouton Fermer de la barre de titre) */
	private final JButton validateButton        = new JButton("Enregistrer");


	/**
	 * Construction de la boite de dialogue INITIALISE mais PAS affichee
	 * @param parent Fenêtre parent
	 * @param version Version de l'application
	 * @param iconImage Image du logo
	 */
	public ParamDialog(Frame parent, String version, Image iconImage) {
		// Modal: the caller is blocked until the dialog is disposed by Enregistrer or by the
		// title-bar close button.
		super(parent, true); // modal
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Paramétrage de " + MyEasyLocalService.APPLICATION_NAME + " © Société Exemple");
		if(iconImage != null) {
			setIconImage(iconImage);
		}

		setLayout(new GridBagLayout());
		JPanel contentPane = (JPanel)this.getContentPane();
		contentPane.setBorder(new EmptyBorder(10,10,10,10));


		// Three-column grid. Each option row has its label over columns 1-2 and its button in
		// column 3. The title, hint and Enregistrer rows span all three columns.
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.gridheight = 1;
		c.insets = new Insets(2,2,2,2);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;

		c.weighty = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 3;
		
		// Version
		add(new JLabel( MyEasyLocalService.APPLICATION_NAME + " version " + version), c);

		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		// Port
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p.add(new JLabel("Port"));
		p.add(portSpinner);
		add(p, c);
		c.gridx = 3;
		c.gridwidth = 1;
		// The default port 9000 also appears in the spinner model and in the button handler. All
		// three must change together.
		defaultPortButton.setText("Défaut (9000)");
		add(defaultPortButton, c);
		defaultPortButton.addActionListener(this);
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.NONE;
		add(new JLabel("Le port doit être compris entre " + PORT_MIN + " et " + PORT_MAX + " inclus"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// Fermer automatiquement l'interface du scanner
		c.gridy++;
		add(autocloseScanWindowBox, c);
		
		// Activer le mode StartAuto (disponible uniquement avec Windows)
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		add(new JLabel("Activer le démarrage automatique"), c);
		// gridx 1 plus gridwidth 2 puts the button in column 3, next to its label.
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		add(enableAutoStartButton, c);
		enableAutoStartButton.addActionListener(this);


		// Accéder aux logs
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		add(new JLabel("Afficher les fichiers journaux (logs)"), c);
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		add(showLogsButton, c);
		showLogsButton.addActionListener(this);

		// Désactivation UAC
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		add(new JLabel("Désactiver le message UAC"), c);
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		add(disableUacButton, c);
		disableUacButton.addActionListener(this);


		// Bouton Enregistrer
		c.gridy++;
		c.weighty = 1;
		c.gridx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.NONE;
		add(validateButton, c);
		validateButton.addActionListener(this);
		
		// pack() must run before setLocationRelativeTo so the final size is known when centering
		// on screen.
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		final Object source = event.getSource();
		if (source == validateButton) {
			onClose();
		} else if (source == defaultPortButton) {
			portSpinner.setValue(9000);
		} else if (source == enableAutoStartButton) {
			// Outside Windows the button does nothing and shows no message.
			if (Platform.isWindows()) {
				MyEasyLocalService.doAutomaticStart();
				JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Activation du démarrage automatique", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (source == disableUacButton) {
			if (Platform.isWindows()) {
				MyEasyLocalService.doHideUacMessage();
				JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Désactivation du contrôle du compte utilitateur (UAC)", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (source == showLogsButton) {
			final String path = MyEasyLocalServiceConfiguration.getConfigDir();
			// cmd keeps a trailing space only for the error message. The command itself is
			// trimmed. The path goes in its own array slot, so a path with spaces stays one
			// argument.
			String cmd = "";
			if(Platform.isMac()) {
				cmd = "open ";
			} else if(Platform.isWindows()) {
				cmd = "explorer ";
			} else if(Platform.isLinux()) {
				cmd = "xdg-open ";
			}
			// On lance la commande si une commande est connue pour la plateforme, affichage d'une erreur en cas d'échec
			if(!cmd.isEmpty()) {
				try {
					// The process is started without waiting for it. Only a launch failure is
					// reported.
					Runtime.getRuntime().exec(new String[] { cmd.trim(), path });
				} catch (IOException ex) {
					LOGGER.error("Erreur lors du lancement de la commande d'accès aux logs (" + cmd + ")", ex);
					JOptionPane.showMessageDialog(this, "Erreur lors du lancement de la commande " + cmd + ": " + ex.getLocalizedMessage());
				}
			}
		}
	}
	
	
	/** Validation des paramétrage et modification de la configuration */
	private void onClose() {

		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();

		// Vérification de la disponibilité du port, avec possibilité de passage en force
		final int newPort = ((SpinnerNumberModel)portSpinner.getModel()).getNumber().intValue();
		boolean portChanged = false;
		// Ne fait qqc que si le port a changé
		if(newPort != configuration.getPort()) {
			ServerSocket serverSocket = null;
			try {
				// Binding a ServerSocket tests whether the port is free and usable by this user.
				// Success alone stores the port.
				serverSocket = new ServerSocket(newPort);
				configuration.setPort(newPort);
				portChanged = true;
			} catch (IOException ioe) {
				// Le port est déjà utilisé, on demande si on passe en force
				if(JOptionPane.showConfirmDialog(this, "Le port " + newPort + " semble être déjà en cours d'utilisation ou vous ne disposez pas des droits pour l\'utiliser\nSouhaitez-vous tout de même enregistrer cette modification\u00a0?", "Port " + newPort +" déjà utilisé", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					LOGGER.warn("Forçage du port de " + configuration.getPort() + " à " + newPort + " alors que celui-ci est déjà utilisé", ioe);
					configuration.setPort(newPort);
					portChanged = true;
				}
			} finally {
				// The probe socket is always released so it does not hold the port. closeQuietly
				// also handles the null left when binding failed.
				IOUtils.closeQuietly(serverSocket);
			}
		}
		
		configuration.setAutoCloseScanWindow(autocloseScanWindowBox.isSelected());


		// Mise à jour du fichier si changement
		if(configuration.isDirty()) {
			try {
				// Captured before commit so the log shows the before and after values.
				String oldConfig = configuration.toString();
				configuration.commit();
				LOGGER.info("Configuration mise à jour\u00a0: " + oldConfig + " -> " + configuration);
				
				// The restart is offered only after a successful commit, so the new port is
				// already persisted when the service restarts.
				if(portChanged && JOptionPane.showConfirmDialog(this, "Le port d\'écoute a été modifié, souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour le prendre en compte\u00a0?", "Port d\'écoute modifié", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					WrapperManager.restart();
				}
				
				// The dialog closes only on success. After an IOException it stays open so the
				// user can retry.
				dispose();
			}
			catch(IOException ioe) {
				LOGGER.error("Erreur lors de l'enregistrement de la configuration", ioe);
				JOptionPane.showMessageDialog(this, "Une erreur est survenue lors de la sauvegarde des paramétrages\u00a0: " + ioe.getMessage(), "Impossible d'enregistrer la configuration", JOptionPane.ERROR_MESSAGE);
			}
		}
		else { // Fermeture directe si aucun changement
			dispose();
		}
	}


	@Override
	public void setVisible(boolean b) {
		if(b) {
			final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
			// Values are reloaded from the configuration on every show, so edits abandoned with
			// the title-bar close are discarded. The stored port is clamped into the spinner
			// range: 0 shows as 1, 70000 as 65535.
			portSpinner.setValue(Math.min(Math.max(configuration.getPort(), PORT_MIN), PORT_MAX));
			autocloseScanWindowBox.setSelected(configuration.isAutoCloseScanWindow());
		}
		super.setVisible(b);
	}

    /**
     * Draw a string horizontally centered in a window.
     *
     * @param g The Graphics instance.
     * @param m The String to draw.
     * @param font The font to use.
     * @param frame The window to center the text in.
     * @param height The baseline y position, or null for the middle of the window.
     */
    public void drawCenter(Graphics g, String m, Font font, final Window frame, Integer height) {
        FontMetrics metrics = g.getFontMetrics(font);
        int sw = metrics.stringWidth(m);
        g.setFont(font);
        g.setColor(Color.BLACK);
        // x = largeur/2 - largeur_chaine/2
        if(height==null){height = frame.getHeight()/2;}
        // Same as (width - sw) / 2 up to rounding. For example, width 400 and sw 100 give 250 -
        // 100 = 150.
        g.drawString(m, (frame.getWidth() + sw) / 2 - sw, height);
    }

	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the default one is kept silently.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception x) {}
		new ParamDialog(null, "1.35.8", null).setVisible(true);
	}

}
