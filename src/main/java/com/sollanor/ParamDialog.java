/*
 * Shows a modal, four-tab settings window for the local service and writes the choices back to the
 * shared MyEasyLocalServiceConfiguration instance. Each time the dialog is shown, setVisible loads
 * the current configuration into the controls and rebuilds the NFC reader and serial port lists
 * from the devices present. The save button runs onClose, which tests a changed port by binding it
 * briefly and copies every control into the configuration. Only when hasChanged reports a
 * difference does it hand over to sauveChange, which commits, logs and offers a service restart.
 * One actionPerformed serves all four buttons by comparing the event source, and Windows-only
 * controls are hidden on other platforms.
 */
package com.sollanor;

import com.fazecast.jSerialComm.SerialPort;
import com.sun.jna.Platform;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;

import javax.smartcardio.CardTerminal;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.tanukisoftware.wrapper.WrapperManager;

@SuppressWarnings("serial")
class ParamDialog extends JDialog implements ActionListener {

	private static final Logger LOGGER = Logger
			.getLogger(ParamDialog.class);

	/**
	 * Bounds of a TCP port, used by the port spinner model, the hint label and the clamp in
	 * setVisible; 0xFFFF is 65535.
	 */
	private static final int PORT_MIN = 1;
	private static final int PORT_MAX = 0xFFFF;

	/**
	 * The controls are created once in the constructor and read back in onClose; setVisible, not
	 * the constructor, fills them from the saved configuration.
	 */
	private final JCheckBox autocloseScanWindowBox;
	private final JCheckBox posteInfogereBox;
	private final JTextField assistanceText;
	private final JCheckBox svLecteurConnectedBox;
	private final JComboBox<String> svNfcTerminalsCombo;
	private final JComboBox<String> svPortComCombo;
	private final JSpinner svNfcTimeoutSpinner;
	private final JSpinner portSpinner;
	private final JButton defaultPortButton;
	private final JButton enableAutoStartButton;
	private final JButton showLogsButton;
	private final JButton validateButton;

	/**
	 * Passing true to super makes the dialog modal, so a caller's setVisible(true) blocks until
	 * dispose. Values given here, such as port 9000 and timeout 20, are placeholders that
	 * setVisible overwrites.
	 */
	public ParamDialog(final Frame parentFrame, final String version, final Image iconImage) {
		super(parentFrame, true);
		autocloseScanWindowBox = new JCheckBox("Fermer automatiquement l'interface du scanner à l'issue d'une numérisation");
		posteInfogereBox = new JCheckBox("Poste infogéré");
		assistanceText = new JTextField();
		svLecteurConnectedBox = new JCheckBox("Poste équipé d'un lecteur de carte CPS et Vitale");
		svNfcTerminalsCombo = new JComboBox<>();
		svPortComCombo = new JComboBox<>();
		// The timeout spinner spans 10 to 60 in steps of 1; the clamp in setVisible repeats these
		// bounds, so both must change together.
		svNfcTimeoutSpinner = new JSpinner(new SpinnerNumberModel(20/*valeur*/, 10/*min*/, 60/*max*/, 1/*step*/));
		portSpinner = new JSpinner(new SpinnerNumberModel(9000 /*valeur*/, PORT_MIN /*min*/, PORT_MAX /*max*/, 1/*step*/));
		defaultPortButton = new JButton("Défaut");
		enableAutoStartButton = new JButton("Activer");
		showLogsButton = new JButton("Afficher");
		validateButton = new JButton("Enregistrer");

		// Closing with the window's close button disposes the dialog without calling onClose, so
		// edits are dropped; only the save button stores them.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Paramétrage de "+MyEasyLocalService.APPLICATION_NAME+" © Exemple Logiciels");
		if (iconImage != null) {
			setIconImage(iconImage);
		}

		final JTabbedPane tabbedPane = new JTabbedPane();

		final JPanel generalPanel = new JPanel();
		generalPanel.setLayout(new FlowLayout());
		final JPanel parametragePanel = new JPanel();
		parametragePanel.setLayout(new FlowLayout());
		final JPanel svPanel = new JPanel();
		final JPanel advancedPanel = new JPanel();

		// The cast holds because a JDialog's default content pane is a JPanel; the Y-axis
		// BoxLayout stacks the tabs above the save button added further down.
		final JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		tabbedPane.add("Général", generalPanel);
		generalPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		tabbedPane.add("Paramétrage", parametragePanel);
		parametragePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		tabbedPane.add("SESAM-Vitale", svPanel);
		svPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		tabbedPane.add("Avancé", advancedPanel);
		advancedPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		add(tabbedPane);

		generalPanel.add(new JLabel(MyEasyLocalService.APPLICATION_NAME+" version "+version));

		populateParametragePanel(parametragePanel);
		populateSvPanel(svPanel);
		populateAdvancedPanel(advancedPanel);

		add(validateButton);
		validateButton.addActionListener(this);
		
		// pack sizes the window from the preferred sizes of every tab, so it must come after the
		// populate calls; setLocationRelativeTo(null) centres it on screen.
		pack();
		setResizable(false);
		setLocationRelativeTo(null);
	}

	/**
	 * The auto-close checkbox spans three columns with a 15-pixel gap below it, and fill NONE
	 * keeps it at its natural width. The last row holds glue with weighty 1, which takes all spare
	 * height and keeps the rows at the top.
	 */
	private void populateParametragePanel(final JPanel parametragePanel) {
		parametragePanel.setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=1;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.gridheight=1;
		c.insets=new Insets(2, 2, 15, 2);
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.NORTH;
		c.gridwidth=3;

		c.fill=GridBagConstraints.NONE;
		parametragePanel.add(autocloseScanWindowBox, c);
		c.gridy++;
		c.gridx=1;
		c.gridwidth=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		parametragePanel.add(posteInfogereBox, c);
		c.gridy++;
		c.gridx=1;
		c.insets=new Insets(2, 2, 2, 2);
		parametragePanel.add(new JLabel("Logiciel d'Assistance :"), c);
		c.gridy++;
		c.gridx=1;
		c.gridwidth=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		parametragePanel.add(assistanceText, c);
		c.gridy++;

		c.gridx=1;
		c.gridwidth=2;
		c.weighty=1.0f;
		parametragePanel.add(Box.createVerticalGlue(), c);

		// These boxes are hidden, not removed, so onClose still reads them and writes their state
		// to the configuration on every platform.
		autocloseScanWindowBox.setVisible(Platform.isWindows());
		posteInfogereBox.setVisible(Platform.isWindows());
	}

	/**
	 * Uses the same grid scheme as the settings tab: labels in column 1, with the combos and the
	 * timeout spinner in column 2.
	 */
	private void populateSvPanel(final JPanel svPanel) {
		svPanel.setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=1;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.gridheight=1;
		c.insets=new Insets(2, 2, 15, 2);
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.NORTH;
		c.gridwidth=3;

		c.fill=GridBagConstraints.NONE;
		svPanel.add(svLecteurConnectedBox, c);
		c.gridy++;
		c.gridx=1;
		c.insets=new Insets(2, 2, 2, 2);
		svPanel.add(new JLabel("Application Carte Vitale (ApCV) sur smartphone"), c);
		c.gridy++;

		c.gridx=1;
		c.gridwidth=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		svPanel.add(new JLabel("Lecteur NFC (CCID)"), c);
		c.gridx=2;
		svPanel.add(svNfcTerminalsCombo, c);
		c.gridy++;

		c.gridx=1;
		c.gridwidth=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		svPanel.add(new JLabel("Lecteur QRCode (USB COM)"), c);
		c.gridx=2;
		svPanel.add(svPortComCombo, c);
		c.gridy++;

		c.gridx=1;
		svPanel.add(new JLabel("Délai de présentation du smartphone"), c);
		c.gridx=2;
		svPanel.add(svNfcTimeoutSpinner, c);
		c.gridy++;

		c.gridx=1;
		c.gridwidth=2;
		c.weighty=1.0f;
		svPanel.add(Box.createVerticalGlue(), c);
	}

	private void populateAdvancedPanel(final JPanel advancedPanel) {
		advancedPanel.setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=1;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.gridheight=1;
		c.insets=new Insets(2, 2, 2, 2);
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.NORTH;
		c.gridwidth=2;

		JPanel p=new JPanel(new FlowLayout(FlowLayout.CENTER));
		p.add(new JLabel("Port"));
		p.add(portSpinner);
		advancedPanel.add(p, c);

		c.gridx=3;
		c.gridwidth=1;
		// The label is replaced to show the default; 9000 must match the value set in
		// actionPerformed and the spinner's initial value.
		defaultPortButton.setText("Défaut (9000)");
		advancedPanel.add(defaultPortButton, c);
		defaultPortButton.addActionListener(this);

		c.gridy++;
		c.gridx=1;
		c.gridwidth=3;
		c.fill=GridBagConstraints.NONE;
		advancedPanel.add(new JLabel("Le port doit être compris entre "+PORT_MIN+" et "+PORT_MAX+" inclus"), c);
		c.fill=GridBagConstraints.HORIZONTAL;

		c.gridy++;
		c.gridx=1;
		c.gridwidth=2;
		final JLabel demarrageAuto = new JLabel("Activer le démarrage automatique");
		advancedPanel.add(demarrageAuto, c);
		// gridx moves on by the label's width of 2, which puts the button in column 3.
		c.gridx += c.gridwidth;
		c.gridwidth=1;
		advancedPanel.add(enableAutoStartButton, c);
		enableAutoStartButton.addActionListener(this);

		c.gridy++;
		c.gridx=1;
		c.gridwidth=2;
		advancedPanel.add(new JLabel("Afficher les fichiers journaux (logs)"), c);
		c.gridx += c.gridwidth;
		c.gridwidth=1;
		advancedPanel.add(showLogsButton, c);
		showLogsButton.addActionListener(this);

		demarrageAuto.setVisible(Platform.isWindows());
		enableAutoStartButton.setVisible(Platform.isWindows());
	}


	/**
	 * This dialog is the listener for all four buttons, so the handler dispatches on the identity
	 * of the event source.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		if (source == this.validateButton) {
			onClose();
		} else if (source == this.defaultPortButton) {
			// Only the spinner is reset; nothing is stored until the save button runs onClose.
			this.portSpinner.setValue(9000/*valeur par défaut*/);
		} else if (source == this.enableAutoStartButton) {
			if (Platform.isWindows()) {
				MyEasyLocalService.doAutomaticStart();
				JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Activation du démarrage automatique", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (source == this.showLogsButton) {
			ouvreDossierLogs();
		}
	}

	/**
	 * Ouvre le dossier qui contient les logs
	 */
	private void ouvreDossierLogs() {
		// Opens the configuration directory with the desktop's opener: open on macOS, explorer on
		// Windows and xdg-open on Linux. On any other platform cmd stays empty and nothing runs.
		// The array form keeps a path containing spaces as a single argument, and trim drops the
		// space kept only for the messages.
		final String path = MyEasyLocalServiceConfiguration.getConfigDir();
		String cmd = "";
		if (Platform.isMac()) {
			cmd = "open ";
		} else if (Platform.isWindows()) {
			cmd = "explorer ";
		} else if (Platform.isLinux()) {
			cmd = "xdg-open ";
		}
		if (!cmd.isEmpty()) {
			try {
				Runtime.getRuntime().exec(new String[] {cmd.trim(), path});
			} catch (final IOException ex) {
				// A launch failure, for example when the command cannot be found, is logged and
				// reported, and the dialog stays open.
				LOGGER.error("Erreur lors du lancement de la commande d'accès aux logs ("+cmd+")", ex);
				JOptionPane.showMessageDialog(this, "Erreur lors du lancement de la commande "+cmd+": "+ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * The port is tested only when it differs from the stored one. Binding a ServerSocket and
	 * closing it at once through try-with-resources shows whether the port is free and usable.
	 * Example: stored 9000, spinner 8080 already in use, so the bind throws. If the user answers
	 * yes, 8080 is stored anyway with a warning log. If the user answers no, 9000 stays, but the
	 * other settings below are still copied.
	 */
	private void onClose() {
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		boolean portChanged = false;
		final int newPort = ((SpinnerNumberModel) this.portSpinner.getModel()).getNumber().intValue();
		if (newPort != configuration.getPort()) {
			try (final ServerSocket serverSocket = new ServerSocket(newPort)) {
				configuration.setPort(newPort);
				portChanged = true;
			} catch (final IOException ioe) {
				if (JOptionPane.showConfirmDialog(this, "Le port "+newPort+" semble être déjà en cours d'utilisation ou vous ne disposez pas des droits pour l'utiliser."+"\nSouhaitez-vous tout de même enregistrer cette modification ?", "Port "+newPort+" déjà utilisé", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					LOGGER.warn("Forçage du port de "+configuration.getPort()+" à "+newPort+" alors que celui-ci est déjà utilisé", ioe);
					configuration.setPort(newPort);
					portChanged = true;
				}
			}
		}
		// All other settings are copied unconditionally; configuration.hasChanged decides whether
		// anything differs.
		configuration.setAutoCloseScanWindow(autocloseScanWindowBox.isSelected());
		configuration.setInfogerance(posteInfogereBox.isSelected());
		configuration.setAssistance(assistanceText.getText());
		configuration.setSvLecteurConnected(svLecteurConnectedBox.isSelected());
		// Index 0 is the "none" placeholder and -1 means nothing is selected, so both become null;
		// any other entry is stored by its displayed name.
		configuration.setSvNfcReader(svNfcTerminalsCombo.getSelectedIndex()<=0 ? null : svNfcTerminalsCombo.getSelectedItem().toString());
		configuration.setSvPortCom(svPortComCombo.getSelectedIndex()<=0 ? null : svPortComCombo.getSelectedItem().toString());
		configuration.setSvNfcTimeout(((SpinnerNumberModel) this.svNfcTimeoutSpinner.getModel()).getNumber().intValue());

		// When nothing differs, the dialog closes without a commit or a log line.
		if (configuration.hasChanged()) {
			sauveChange(configuration,portChanged);
		} else {
			dispose();
		}
	}

	private void sauveChange(final MyEasyLocalServiceConfiguration configuration, final boolean portChanged) {
		// Each flag XORs the checkbox state with the configuration's current value;
		// Boolean.TRUE.equals counts null as false.
		final boolean svLecteurConnectedChanged = svLecteurConnectedBox.isSelected() ^ Boolean.TRUE.equals(configuration.isSvLecteurConnected());
		final boolean posteInfogereChanged = posteInfogereBox.isSelected() ^ Boolean.TRUE.equals(configuration.isInfogerance());
		messageSvLecteur(configuration);
		try {
			// toString is captured before commit so the log line reads old -> new.
			final String oldConfig = configuration.toString();
			configuration.commit();
			LOGGER.info("Configuration mise à jour : "+oldConfig+" -> "+configuration);
			// The prompt wording covers three cases. If only the port changed, the defaults stay.
			// If only the other settings changed, the configuration wording is used. If both
			// changed, the combined wording is used. WrapperManager.restart asks the service
			// wrapper to restart the JVM.
			if (portChanged || svLecteurConnectedChanged || posteInfogereChanged) {
				String titre = "Le port d'écoute a été modifié";
				String message = "Le port d'écoute a été modifié, souhaitez-vous redémarrer "+ MyEasyLocalService.APPLICATION_NAME+" pour le prendre en compte ?";
				if ((svLecteurConnectedChanged || posteInfogereChanged) && !portChanged) {
					titre = "Sesam Vitale";
					message = "La configuration a été modifiée, souhaitez-vous redémarrer "+ MyEasyLocalService.APPLICATION_NAME+" pour prendre en compte les changements ?";
				}
				if ((svLecteurConnectedChanged || posteInfogereChanged) && portChanged) {
					titre = "Le port d'écoute et la configuration ont été modifiés";
					message = "Souhaitez-vous redémarrer "+ MyEasyLocalService.APPLICATION_NAME+" pour prendre en compte les changements ?";
				}
				if (JOptionPane.showConfirmDialog(this, message, titre, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					WrapperManager.restart();
				}
			}
			// dispose is reached only after a successful commit; on IOException the dialog stays
			// open with the entered values so the user can try again.
			dispose();
		} catch (final IOException ioe) {
			LOGGER.error("Erreur lors de l'enregistrement de la configuration", ioe);
			JOptionPane.showMessageDialog(this, "Une erreur est survenue lors de la sauvegarde des paramétrages : "+ioe.getMessage(), "Impossible d'enregistrer la configuration", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void messageSvLecteur(final MyEasyLocalServiceConfiguration configuration) {
		// For both the NFC reader and the serial port, the test fires when the configuration holds
		// null but the combo points past the placeholder, or holds a value while the combo sits on
		// the placeholder. Example: reader null and combo index 2 show the notice. The dialog's
		// answer is ignored.
		if ((configuration.getSvNfcReader()==null && this.svNfcTerminalsCombo.getSelectedIndex()>0) || (configuration.getSvPortCom()==null && this.svPortComCombo.getSelectedIndex()>0)||(configuration.getSvNfcReader()!=null && this.svNfcTerminalsCombo.getSelectedIndex()==0) || (configuration.getSvPortCom()!=null && this.svPortComCombo.getSelectedIndex()==0)) {
			String titre = "Changement de lecteur NFC ou QR Code";
			String message = "Vous devrez vous reconnecter à "+logiciel()+" ou rafraichir la page, pour prendre en compte les modifications.";
			JOptionPane.showConfirmDialog(this, message, titre, JOptionPane.DEFAULT_OPTION);
		}
	}

	/**
	 * Chooses the product name quoted in the reconnect notice from APPLICATION_SHORT_NAME,
	 * compared without regard to case.
	 */
	private String logiciel() {
		return (MyEasyLocalService.APPLICATION_SHORT_NAME.equalsIgnoreCase("mels") ? "MyEasyOptic" : "WinOptics");
	}

	/**
	 * The controls are refreshed from the configuration on every showing, so reopening the dialog
	 * discards unsaved edits.
	 */
	@Override
	public void setVisible(final boolean b) {
		if (b) {
			final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
			// Clamping keeps the value inside the model's bounds: a stored 0 shows as 1 and 70000
			// as 65535. The timeout below works the same way, so 5 becomes 10 and 90 becomes 60.
			this.portSpinner.setValue(Math.min(Math.max(configuration.getPort(), PORT_MIN), PORT_MAX));
			this.autocloseScanWindowBox.setSelected(configuration.isAutoCloseScanWindow());
			this.posteInfogereBox.setSelected(configuration.isInfogerance());
			this.assistanceText.setText(configuration.getAssistance());
			this.svLecteurConnectedBox.setSelected(Boolean.TRUE.equals(configuration.isSvLecteurConnected()));
			svNfcTerminalsComboUpdate(configuration.getSvNfcReader());
			svPortComComboUpdate(configuration.getSvPortCom());
			this.svNfcTimeoutSpinner.setValue(Math.min(Math.max(configuration.getSvNfcTimeout(), 10), 60));
		}
		super.setVisible(b);
	}

	/**
	 * The list is rebuilt with the placeholder at index 0, then the saved reader at index 1 even
	 * if it is not connected, then each detected terminal whose name differs from it. Example:
	 * saved A, detected A and B, gives the list none, A, B with A selected. Any listing error is
	 * logged, and the list still holds the placeholder and the saved entry.
	 */
	private void svNfcTerminalsComboUpdate(final String svNfcReader) {
		svNfcTerminalsCombo.removeAllItems();
		svNfcTerminalsCombo.addItem("– Aucun –");
		if (!StringUtils.isEmpty(svNfcReader)) {
			svNfcTerminalsCombo.addItem(svNfcReader);
		}
		try {
			for (final CardTerminal term : SmartCardHelper.getTerminals()) {
				if (!term.getName().equals(svNfcReader)) {
					svNfcTerminalsCombo.addItem(term.getName());
				}
			}
		} catch (Exception e) {
			LOGGER.error("Impossible de lister les lecteurs NFC présents sur la machine", e);
		}
		// StringUtils.isEmpty treats null and "" alike, so both select the placeholder.
		if (StringUtils.isEmpty(svNfcReader)) {
			svNfcTerminalsCombo.setSelectedIndex(0);
		} else {
			svNfcTerminalsCombo.setSelectedItem(svNfcReader);
		}
	}

	/**
	 * Follows the same scheme for serial ports, keyed by port description; with a null svPortCom
	 * the equals test is false, so every port is listed.
	 */
	private void svPortComComboUpdate(final String svPortCom) {
		svPortComCombo.removeAllItems();
		svPortComCombo.addItem("– Aucun –");
		if (!StringUtils.isEmpty(svPortCom)) {
			svPortComCombo.addItem(svPortCom);
		}
		for (final SerialPort port : SerialPort.getCommPorts()) {
			if (!port.getPortDescription().equals(svPortCom)) {
				svPortComCombo.addItem(port.getPortDescription());
			}
		}
		if (StringUtils.isEmpty(svPortCom)) {
			svPortComCombo.setSelectedIndex(0);
		} else {
			svPortComCombo.setSelectedItem(svPortCom);
		}
	}

	/**
	 * Main method (for tests)
	 */
	public static void main(final String[] args) {
		try {
			// Standalone test launch with no parent frame or icon. A failure to apply the system
			// look and feel is only logged, so the dialog still opens with the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception ex) {
			LOGGER.error("Exception : ",ex);
		}
		final ParamDialog dialog = new ParamDialog(null, "1.35.8", null);
		dialog.setVisible(true);
	}
}
