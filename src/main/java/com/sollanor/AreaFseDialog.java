/*
 * Shows a small wait window with an icon scaled to a third of its size and a message asking the
 * user to wait until the window closes automatically. The window is non-modal, fixed in size and
 * centred on screen, and it is disposed either by the close button or by a call to onClose. The
 * main method opens it on its own with the system look and feel, which is useful for checking its
 * layout.
 */
package com.sollanor;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class AreaFseDialog extends JDialog {

    private static final Logger LOGGER = Logger.getLogger(AreaFseDialog.class);

    public AreaFseDialog(final Frame parent, Image iconImage, ImageIcon areaFseIcon) {
        // The modal flag passed here is replaced two lines below by MODELESS, so setVisible
        // returns at once instead of blocking the caller.
        super(parent, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModalityType(Dialog.ModalityType.MODELESS);
        setTitle("© Acme Soft");

        if (iconImage != null) {
            setIconImage(iconImage);
        }

        JPanel panel = (JPanel) getContentPane();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new FlowLayout());
        
        // Redimensionner l'image à un tiers de sa taille
        Image originalImage = areaFseIcon.getImage();
        // Integer division sets the size, so a 300 by 150 icon is shown at 100 by 50; areaFseIcon
        // must not be null.
        Image resizedImage = originalImage.getScaledInstance(
            originalImage.getWidth(null) / 3,
            originalImage.getHeight(null) / 3,
            Image.SCALE_SMOOTH
        );
        ImageIcon resizedIcon = new ImageIcon(resizedImage);
        
        JLabel labelIcon = new JLabel(resizedIcon);
        generalPanel.add(labelIcon);

        JLabel labelWait = new JLabel("Veuillez patienter jusqu'à la fermeture automatique de cette fenêtre.");
        generalPanel.add(labelWait);
        generalPanel.setVisible(true);
        add(generalPanel);

        // pack must run before setLocationRelativeTo so that the final size is known when the
        // window is centred.
        pack();
        setResizable(false);
        setLocationRelativeTo(null);

    }

    public void onClose() {
        dispose();
    }

    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            LOGGER.error("Exception : ", ex);
        }
        // The resource path is resolved relative to this class's package, and a missing resource
        // makes getResource return null.
        AreaFseDialog dialog = new AreaFseDialog(null, null, new ImageIcon(AreaFseDialog.class.getResource("areafse/resources/areafse.png")));
        dialog.setVisible(true);
    }
}
