/*
 * Modal Swing dialog for viewing and editing the service's stored settings, split into four tabs:
 * general information, scan and support options, smart card and NFC reader settings, and advanced
 * port and Windows-only actions. Each time the dialog is shown, setVisible reloads every control
 * from the configuration singleton and rebuilds the reader list from the system's card terminals.
 * The save button goes through actionPerformed to onClose, which tests any new port and copies the
 * controls back into that singleton. sauveChange then commits the result and may offer a restart
 * through the service wrapper. The other buttons act at once and save nothing.
 */
package com.sollanor;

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
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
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
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Boîte de dialogue de paramétrage utilisateur
 */
class ParamDialog extends JDialog implements ActionListener {

    private final static Logger LOGGER = Logger.getLogger(ParamDialog.class);

    /**
     * Valid TCP port numbers; the same constants bound the spinner, fill the hint label and clamp
     * the stored port in setVisible.
     */
    private static final int PORT_MIN = 1;
    private static final int PORT_MAX = 65535;
    /**
     * Allowed range for the NFC wait value; the spinner starts at the minimum and setVisible
     * clamps stored values into this range.
     */
    private static final int SV_NFC_TIMEOUT_MIN = 30;
    private static final int SV_NFC_TIMEOUT_MAX = 60;

    private final JCheckBox autocloseScanWindowBox = new JCheckBox("Fermer automatiquement l'interface du scanner à l'issue d'une numérisation");
    private final JCheckBox posteInfogereBox = new JCheckBox("Poste infogéré");
    private final JTextField assistanceText = new JTextField();
    private final JCheckBox svLecteurConnectedBox = new JCheckBox("Poste équipé d'un lecteur de carte CPS et Vitale");
    private final JComboBox<String> svNfcTerminalsCombo = new JComboBox<>();
    private final JSpinner svNfcTimeoutSpinner = new JSpinner(new SpinnerNumberModel(SV_NFC_TIMEOUT_MIN, SV_NFC_TIMEOUT_MIN, SV_NFC_TIMEOUT_MAX, 1));
    /**
     * Starts at 9000, the same number the default button writes back; setVisible replaces it with
     * the stored port before the user sees it.
     */
    private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(9000, PORT_MIN, PORT_MAX, 1));
    private final JButton defaultPortButton = new JButton("Défaut");
    private final JButton enableAutoStartButton = new JButton("Activer");
    private final JButton showLogsButton = new JButton("Afficher");
    private final JButton disableUacButton = new JButton("Désactiver");
    private final JButton validateButton = new JButton("Enregistrer");

    /**
     * Builds the layout once, and the controls stay empty until setVisible(true) loads them.
     * Passing true to super makes the dialog modal, so showing it blocks the caller until the
     * dialog is disposed. The parent may be null, as main shows.
     */
    public ParamDialog(final Frame parent, final String version, final Image iconImage) {
        // Initialisation
        super(parent, true);

        // Création de l'interface graphique
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setTitle("Paramétrage de " + MyEasyLocalService.APPLICATION_NAME + " © Société Exemple");

        // Icône de la boîte de dialogue
        if (iconImage != null) {
            this.setIconImage(iconImage);
        }

        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new FlowLayout());
        JPanel parametragePanel = new JPanel();
        parametragePanel.setLayout(new FlowLayout());
        JPanel svPanel = new JPanel();
        JPanel advancedPanel = new JPanel();

        // A vertical BoxLayout on the content pane stacks the tab pane above the save button, both
        // added through this.add.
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
        this.add(tabbedPane);

        /* Onglet Général */
        generalPanel.add(new JLabel(MyEasyLocalService.APPLICATION_NAME + " version " + version));

        /* Onglet Paramétrage */
        this.populateParametragePanel(parametragePanel);

        /* SESAM-Vitale Panel */
        this.populateSvPanel(svPanel);

        /* Onglet Avancé */
        this.populateAdvancedPanel(advancedPanel);

        /* Bouton de validation */
        this.add(validateButton);

        // Only the save button is wired here; the advanced tab's buttons get this listener in
        // populateAdvancedPanel.
        this.validateButton.addActionListener(this);

        // pack must run before centring, because setLocationRelativeTo(null) centres on screen
        // using the packed size.
        this.pack();
        this.setResizable(false);
        this.setLocationRelativeTo(null);
    }

  private void populateParametragePanel(final JPanel parametragePanel) {
    // One GridBagConstraints object is reused for every row, with gridy bumped per row, so values
    // set for an earlier row carry over and each row resets only what differs.
    parametragePanel.setLayout(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1d;
    c.weighty = 0d;
    c.gridheight = 1;
    c.insets = new Insets(2, 2, 15, 2);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    c.gridwidth = 3;
    // NONE overrides the HORIZONTAL set just above, so the first checkbox keeps its preferred
    // width instead of stretching.
    c.fill = GridBagConstraints.NONE;
    parametragePanel.add(this.autocloseScanWindowBox, c);

    c.gridy++;
    c.gridx = 1;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    parametragePanel.add(this.posteInfogereBox, c);

    c.gridy++;
    c.gridx = 1;
    // Drops the 15-pixel bottom margin used by the two checkbox rows so the label sits close to
    // its text field.
    c.insets = new Insets(2, 2, 2, 2);
    parametragePanel.add(new JLabel("Logiciel d'Assistance :"), c);

    c.gridy++;
    c.gridx = 1;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    parametragePanel.add(this.assistanceText, c);

    c.gridy++;
    c.gridx = 1;
    c.gridwidth = 2;
    c.weighty = 1d;
    // Glue with weighty 1 takes all spare vertical space, keeping the rows pinned to the top of
    // the tab.
    parametragePanel.add(Box.createVerticalGlue(), c);

    // On other platforms these checkboxes are hidden, but onClose still writes their selected
    // state back to the configuration.
    this.autocloseScanWindowBox.setVisible(Platform.isWindows());
    this.posteInfogereBox.setVisible(Platform.isWindows());
  }

  /** Contenu de l'onglet SESAM-Vitale */
  private void populateSvPanel(final JPanel svPanel) {
        // Two-column grid with labels in column 1 and controls in column 2, built with the same
        // carried-over constraints approach as the settings tab.
        svPanel.setLayout(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1d;
        c.weighty = 0d;
        c.gridheight = 1;
        c.insets = new Insets(2, 2, 15, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        svPanel.add(svLecteurConnectedBox, c);

        // This label row inherits gridwidth 3 and fill NONE from the checkbox row and only gets
        // smaller insets.
        c.gridy++;
        c.gridx = 1;
        c.insets = new Insets(2, 2, 2, 2);
        svPanel.add(new JLabel("Application Carte Vitale (ApCV) sur smartphone"), c);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        svPanel.add(new JLabel("Lecteur NFC pour l'appli carte Vitale"), c);

        c.gridx = 2;
        svPanel.add(svNfcTerminalsCombo, c);

        c.gridy++;
        c.gridx = 1;
        svPanel.add(new JLabel("Délai d'attente de présentation du smartphone"), c);

        c.gridx = 2;
        svPanel.add(svNfcTimeoutSpinner, c);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        c.weighty = 1d;
        svPanel.add(Box.createVerticalGlue(), c);
    }

    /**
     * Contenu de l'onglet Avancé
     */
    private void populateAdvancedPanel(final JPanel advancedPanel) {
        advancedPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1d;
        c.weighty = 0d;
        c.gridheight = 1;
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 2;
        // The port label and spinner share a centred FlowLayout panel that spans two grid columns,
        // leaving column 3 for the default button.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
        p.add(new JLabel("Port"));
        p.add(portSpinner);
        advancedPanel.add(p, c);

        c.gridx = 3;
        c.gridwidth = 1;
        // The label hard-codes 9000, matching the value actionPerformed writes into the spinner.
        defaultPortButton.setText("Défaut (" + 9000 + ")");
        advancedPanel.add(defaultPortButton, c);
        defaultPortButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.NONE;
        advancedPanel.add(new JLabel("Le port doit être compris entre " + PORT_MIN + " et " + PORT_MAX + " inclus"), c);
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        JLabel demarrageAuto = new JLabel("Activer le démarrage automatique");
        advancedPanel.add(demarrageAuto, c);

        // gridx += gridwidth moves from column 1 to column 3, placing the button right after the
        // two-column label; the two rows below repeat this.
        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(enableAutoStartButton, c);
        this.enableAutoStartButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        advancedPanel.add(new JLabel("Afficher les fichiers journaux (logs)"), c);

        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(this.showLogsButton, c);
        this.showLogsButton.addActionListener(this);

        c.gridy++;
        c.gridx = 1;
        c.gridwidth = 2;
        JLabel messageUAC = new JLabel("Désactiver le message UAC");
        advancedPanel.add(messageUAC, c);

        c.gridx += c.gridwidth;
        c.gridwidth = 1;
        advancedPanel.add(this.disableUacButton, c);
        this.disableUacButton.addActionListener(this);

        // On limite au système Windows
        demarrageAuto.setVisible(Platform.isWindows());
        this.enableAutoStartButton.setVisible(Platform.isWindows());
        messageUAC.setVisible(Platform.isWindows());
        this.disableUacButton.setVisible(Platform.isWindows());
    }

    /**
     * Observe le bouton via les événements d'action du modèle Java
     *
     * @param event L'objet event à l'origine de la notification
     */
    @Override
    public void actionPerformed(final ActionEvent event) {
        // Dispatches by comparing the event source by reference with the five buttons this dialog
        // listens to; any other source is ignored.
        final Object source = event.getSource();
        if (source == this.validateButton) {
            this.onClose();
        } else if (source == this.defaultPortButton) {
            // Only resets the spinner; nothing is stored until the save button runs onClose.
            this.portSpinner.setValue(9000);
        } else if (source == this.enableAutoStartButton) {
            // The platform is checked again here even though the button is only made visible on
            // Windows.
            if (Platform.isWindows()) {
                MyEasyLocalService.doAutomaticStart();
                JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Activation du démarrage automatique", JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (source == this.disableUacButton) {
            // Unlike the auto-start branch, this one has no platform check and relies on the
            // button being visible only on Windows.
            MyEasyLocalService.doHideUacMessage();
            JOptionPane.showMessageDialog(this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Désactivation du contrôle du compte utilitateur (UAC)", JOptionPane.INFORMATION_MESSAGE);
        } else if (source == this.showLogsButton) {
            this.ouvreDossierLogs();
        }
    }

    /**
     * Ouvrir le dossier contenant les logs
     */
    private void ouvreDossierLogs() {
        // Chooses the desktop opener for the directory returned by getConfigDir: open on macOS,
        // explorer on Windows, xdg-open on Linux.
        String path = MyEasyLocalServiceConfiguration.getConfigDir();
        String cmd = "";
        if (Platform.isMac()) {
            cmd = "open ";
        } else if (Platform.isWindows()) {
            cmd = "explorer ";
        } else if (Platform.isLinux()) {
            cmd = "xdg-open ";
        }
        // On any other platform cmd stays empty and the button does nothing, with no message to
        // the user.
        if (!cmd.isEmpty()) {
            try {
                // The command and the path go in as separate array elements, so a path with spaces
                // stays one argument; trim drops the space kept for the error text.
                Runtime.getRuntime().exec(new String[] {cmd.trim(), path});
            } catch (IOException ex) {
                LOGGER.error("Erreur lors du lancement de la commande d'accès aux logs (" + cmd + ")", ex);
                JOptionPane.showMessageDialog(this, "Erreur lors du lancement de la commande " + cmd + ": " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Validation et sauvegarde des paramètres
     */
    @SneakyThrows
    private void onClose() {
        // Every control is copied into the shared configuration object first, and then hasChanged
        // decides between committing through sauveChange and just closing.
        MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();

        int newPort = ((SpinnerNumberModel) this.portSpinner.getModel()).getNumber().intValue();
        boolean portChanged = false;
        if (newPort != configuration.getPort()) {
            // Binding a ServerSocket, which try-with-resources closes at once, checks that the
            // port is free and usable; the new port is recorded only if the bind succeeds.
            try (ServerSocket serverSocket = new ServerSocket(newPort)) {
                configuration.setPort(newPort);
                portChanged = true;
            } catch (IOException ioe) {
                // If the bind fails, the user may force the port anyway. Answering No keeps the
                // old port, but the settings below are still applied and may still be saved.
                if (JOptionPane.showConfirmDialog(this, "Le port " + newPort + " semble être déjà en cours d'utilisation ou vous ne disposez pas des droits pour l'utiliser."
                                + "\nSouhaitez-vous tout de même enregistrer cette modification ?"
                        , "Port " + newPort + " déjà utilisé"
                        , JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    LOGGER.warn("Forçage du port de " + configuration.getPort() + " à " + newPort + " alors que celui-ci est déjà utilisé", ioe);
                    configuration.setPort(newPort);
                    portChanged = true;
                }
            }
        }

        configuration.setAutoCloseScanWindow(this.autocloseScanWindowBox.isSelected());
        configuration.setInfogerance(this.posteInfogereBox.isSelected());
        configuration.setAssistance(this.assistanceText.getText());
        configuration.setSvLecteurConnected(this.svLecteurConnectedBox.isSelected());
        // Index 0 is the "Aucun" placeholder added by setVisible, so it and no selection (-1) both
        // store null; any other index stores the entry's text.
        configuration.setSvNfcReader(this.svNfcTerminalsCombo.getSelectedIndex() <= 0 ? null : this.svNfcTerminalsCombo.getSelectedItem().toString());
        configuration.setSvNfcTimeout(((SpinnerNumberModel) this.svNfcTimeoutSpinner.getModel()).getNumber().intValue());
        if (configuration.hasChanged()) {
            this.sauveChange(configuration, portChanged);
        } else {
            this.dispose();
        }
    }

    /**
     * The dialog is disposed only after commit succeeds. If commit throws IOException, the dialog
     * stays open with an error message so the user can correct or retry.
     */
    private void sauveChange(final MyEasyLocalServiceConfiguration configuration, final boolean portChanged) {
        // XOR of the checkbox state and the stored value, with a null stored Boolean counted as
        // false; the result is true only when the two differ.
        boolean svLecteurConnectedChanged = (this.svLecteurConnectedBox.isSelected() ^ Boolean.TRUE.equals(configuration.isSvLecteurConnected()));
        boolean posteInfogereChanged = (this.posteInfogereBox.isSelected() ^ Boolean.TRUE.equals(configuration.isInfogerance()));

        try {
            // Captured before commit so the log line pairs it with the state after commit.
            final String oldConfig = configuration.toString();
            configuration.commit();

            LOGGER.info("Configuration mise à jour : " + oldConfig + " -> " + configuration);
            if (portChanged || svLecteurConnectedChanged || posteInfogereChanged) {
                // These defaults cover a port-only change. If only a flag changed, the next branch
                // sets the "Sesam Vitale" title. If both changed, the combined title applies.
                String titre = "Le port d'écoute a été modifié";
                String message  = "Le port d'écoute a été modifié, souhaitez-vous redémarrer "
                                + MyEasyLocalService.APPLICATION_NAME + " pour le prendre en compte ?";

                if ((svLecteurConnectedChanged || posteInfogereChanged) && !portChanged) {
                    titre = "Sesam Vitale";
                    message = "La configuration a été modifiée, souhaitez-vous redémarrer "
                            + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";

                }

                if ((svLecteurConnectedChanged || posteInfogereChanged) && portChanged) {
                    titre = "Le port d'écoute et la configuration ont été modifiés";
                    message = "Souhaitez-vous redémarrer "
                            + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";
                }

                if(JOptionPane.showConfirmDialog(this, message, titre,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    // Redémarrage du service
                    WrapperManager.restart();
                }
            }
            // Reached after a successful commit whether or not the user accepted the restart.
            this.dispose();
        } catch (IOException ioe) {
            LOGGER.error("Erreur lors de l'enregistrement de la configuration", ioe);
            JOptionPane.showMessageDialog(this, "Une erreur est survenue lors de la sauvegarde des paramétrages : " + ioe.getMessage()
                    , "Impossible d'enregistrer la configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each showing reloads every control from the configuration, so edits dropped by closing the
     * window without saving are discarded; hiding only delegates.
     */
    @Override
    public void setVisible(final boolean b) {
        if (b) {
            // Lecture de la configuration
            final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
            // Clamps the stored port into range, for example 70000 becomes 65535 and 0 becomes 1,
            // because the spinner model rejects values outside its bounds.
            this.portSpinner.setValue(Math.min(Math.max(configuration.getPort(), PORT_MIN), PORT_MAX));
            this.autocloseScanWindowBox.setSelected(configuration.isAutoCloseScanWindow());
            this.posteInfogereBox.setSelected(configuration.isInfogerance());
            this.assistanceText.setText(configuration.getAssistance());
            // A null stored flag shows as unchecked.
            this.svLecteurConnectedBox.setSelected(Boolean.TRUE.equals(configuration.isSvLecteurConnected()));
            // The list is rebuilt on every showing so it reflects the readers connected now.
            this.svNfcTerminalsCombo.removeAllItems();
            this.svNfcTerminalsCombo.addItem("– Aucun –");
            if (!StringUtils.isEmpty(configuration.getSvNfcReader())) {
                // The saved reader is listed even if it is not connected now, so the saved choice
                // stays selectable and survives another save.
                this.svNfcTerminalsCombo.addItem(configuration.getSvNfcReader());
            }
            try {
                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();
                for (CardTerminal term : terminals) {
                    if (!term.getName().equals(configuration.getSvNfcReader())) { // Eviter de doublon
                        this.svNfcTerminalsCombo.addItem(term.getName());
                    }
                }
            } catch (CardException ce) {
                // If listing fails, the combo still holds the placeholder and any saved reader, so
                // the dialog stays usable.
                LOGGER.error("Impossible de lister les lecteurs NFC présents sur la machine", ce);
            }
            if (StringUtils.isEmpty(configuration.getSvNfcReader())) {
                this.svNfcTerminalsCombo.setSelectedIndex(0);
            } else {
                this.svNfcTerminalsCombo.setSelectedItem(configuration.getSvNfcReader());
            }
            // Same clamping for the NFC wait, for example 10 becomes 30 and 90 becomes 60.
            this.svNfcTimeoutSpinner.setValue(Math.min(Math.max(configuration.getSvNfcTimeout(), SV_NFC_TIMEOUT_MIN), SV_NFC_TIMEOUT_MAX));
        }
        // Called after loading, because for a modal dialog this call blocks until the dialog
        // closes.
        super.setVisible(b);
    }

    /**
     * Standalone launcher with no parent frame and no icon. A look-and-feel failure is only logged
     * and the default Swing look is kept.
     */
    public static void main(final String[] args) {

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final Exception e) {
            LOGGER.error("Exception : ", e);
        }

        new ParamDialog(null, "1.35.8", null).setVisible(true);
    }

}
