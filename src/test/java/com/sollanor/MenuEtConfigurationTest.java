/*
 * Drives the notification-area icon's popup menu and its configuration dialog inside this JVM, and
 * the close item of a separately launched program through X window tools. The class setup points
 * user.home at a fresh temporary directory and writes a config.properties there. It then clears
 * the configuration singleton by reflection, starts the icon, and keeps its popup menu in a static
 * field that every test reads. Most tests fire a menu item's listeners on the AWT event thread and
 * then poll with attend until the expected dialog or state appears. The last test finds the other
 * program's windows with xdotool and clicks them with the real pointer.
 */
package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le menu de l'icône et le dialogue de configuration, sur l'écran du test (DISPLAY) ; « Fermer » sur le programme lancé.
 */
public class MenuEtConfigurationTest {

    /**
     * Real home directory, put back after the class so later test classes in the same JVM do not
     * keep the temporary one.
     */
    private static String userHome;
    /**
     * Configuration directory inside the temporary home; the save test reads config.properties
     * back from here.
     */
    private static File dossier;
    /**
     * Icon started once for the whole class and stopped in retireLIcone.
     */
    private static MyTrayIcon icone;
    /**
     * Popup menu of the first tray icon, looked up by label in every test that clicks an item.
     */
    private static PopupMenu menu;

    @BeforeClass
    public static void afficheLIcone() throws Exception {
        userHome = System.getProperty("user.home");
        // A fresh directory each run makes the file written below the only configuration present
        // under the home the program sees.
        File home = Files.createTempDirectory("mels").toFile();
        System.setProperty("user.home", home.getPath());
        dossier = new File(home, ".MyEasyLocalService");
        dossier.mkdirs();
        // Port 9000, reader flag true, NFC timeout 25 and the assistance value are exactly what
        // the configuration test expects to find in the dialog; ISO-8859-1 matches the encoding
        // Properties.load uses for byte streams.
        Files.write(new File(dossier, "config.properties").toPath(),
                "port=9000\nsvLecteurConnected=true\nsvNfcTimeout=25\nassistance=teamviewer\n".getBytes(StandardCharsets.ISO_8859_1));
        // la configuration est lue une fois par JVM : on la relit depuis ce dossier
        java.lang.reflect.Field instance = MyEasyLocalServiceConfiguration.class.getDeclaredField("instance");
        // Needed before the reflective write in case the field is not accessible from here; the
        // null receiver in the next call addresses a static field.
        instance.setAccessible(true);
        instance.set(null, null);
        icone = new MyTrayIcon("3.0.0");
        icone.start();
        // Takes index 0 on the assumption that the icon just started is the only one in the tray;
        // if none was added this throws ArrayIndexOutOfBoundsException.
        menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
    }

    @AfterClass
    public static void retireLIcone() {
        // The icon is stopped before user.home is restored.
        icone.stop();
        System.setProperty("user.home", userHome);
    }

    /**
     * Returns the first item whose label equals the argument exactly, and fails with an
     * AssertionError naming the label when there is none.
     */
    private static MenuItem article(String libelle) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (libelle.equals(menu.getItem(i).getLabel())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("pas d'article " + libelle);
    }

    /** Comme un clic : l'événement passe par les écouteurs de l'article, dans le fil AWT. */
    private static void clique(MenuItem article) {
        // Listeners are called directly, with no native click, so no pointer is needed.
        // invokeLater returns at once, so callers must wait for the result themselves, with
        // fenetre, attend or invokeAndWait.
        EventQueue.invokeLater(() -> Arrays.stream(article.getActionListeners())
                .forEach(l -> l.actionPerformed(new ActionEvent(article, ActionEvent.ACTION_PERFORMED, article.getLabel()))));
    }

    /**
     * Polls the condition every 100 ms for up to 20 s. A value counts as ready when it is non-null
     * and not Boolean.FALSE, so a boolean condition waits for true and any other waits for
     * non-null. For example, attend(() -> !dialogue.isShowing()) returns TRUE once the dialog is
     * hidden.
     */
    static <T> T attend(Supplier<T> condition) throws InterruptedException {
        // The sleep sits in the update clause, so the first check runs at once and no sleep
        // follows a success.
        for (long limite = System.currentTimeMillis() + 20000; System.currentTimeMillis() < limite; Thread.sleep(100)) {
            T valeur = condition.get();
            if (valeur != null && !Boolean.FALSE.equals(valeur)) {
                return valeur;
            }
        }
        // An exception thrown by the condition is not retried; it ends the wait at once.
        throw new AssertionError("délai dépassé");
    }

    private static JDialog fenetre(String titre) throws InterruptedException {
        // String.valueOf turns a null title into "null", so startsWith cannot throw on an untitled
        // dialog.
        return attend(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog && String.valueOf(((JDialog) w).getTitle()).startsWith(titre))
                .map(w -> (JDialog) w).findFirst().orElse(null));
    }

    /**
     * Depth-first search: each match is added before its own descendants, so lists come out in
     * tree order and the tests' findFirst picks the earliest match.
     */
    private static <T extends Component> List<T> composants(Container conteneur, Class<T> type) {
        List<T> trouves = new ArrayList<>();
        for (Component c : conteneur.getComponents()) {
            if (type.isInstance(c)) {
                trouves.add(type.cast(c));
            }
            if (c instanceof Container) {
                trouves.addAll(composants((Container) c, type));
            }
        }
        return trouves;
    }

    private static AbstractButton bouton(Container conteneur, String texte) {
        // get() throws NoSuchElementException when no button's text starts with the prefix, which
        // fails the test.
        return composants(conteneur, AbstractButton.class).stream().filter(b -> b.getText().startsWith(texte)).findFirst().get();
    }

    /**
     * Standard error is merged into the output, which is read to end of stream and trimmed. The
     * exit code is not checked, so a failing command yields its message as the result.
     */
    private static String sortie(String... commande) throws Exception {
        Process p = new ProcessBuilder(commande).redirectErrorStream(true).start();
        return IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void leMenuDuPosteAvecLecteur() throws Exception {
        List<String> libelles = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            libelles.add(menu.getItem(i).getLabel());
        }
        // Redémarrer n'existe que sous Windows
        assertEquals(Arrays.asList("Assistance", "AreaFse", "Mise à jour", "-", "Configurer", "-", "Fermer"), libelles);
        // AreaFse ne démarre pas hors Windows et macOS : aucun dialogue
        clique(article("AreaFse"));
        // An empty task queued behind the one from clique: when this returns, the item's listeners
        // have run.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
    }

    @Test
    public void configurerMontreEtEnregistreLaConfiguration() throws Exception {
        clique(article("Configurer"));
        JDialog dialogue = fenetre("Paramétrage de MyEasyLocalService");
        List<JSpinner> spinners = composants(dialogue, JSpinner.class);
        // The port spinner is told apart by its model maximum of 0xFFFF (65535); equals matches
        // only if the model's maximum is an Integer.
        JSpinner port = spinners.stream().filter(s -> ((SpinnerNumberModel) s.getModel()).getMaximum().equals(0xFFFF)).findFirst().get();
        // The first spinner other than the port is taken as the NFC timeout.
        JSpinner delaiNfc = spinners.stream().filter(s -> s != port).findFirst().get();
        // The exact-class check leaves out subclasses such as the formatted fields inside the
        // spinner editors.
        JTextField assistance = composants(dialogue, JTextField.class).stream().filter(t -> t.getClass() == JTextField.class).findFirst().get();
        assertEquals(9000, port.getValue());
        assertEquals(25, delaiNfc.getValue());
        assertEquals("teamviewer", assistance.getText());
        assertTrue(bouton(dialogue, "Poste équipé d'un lecteur").isSelected());

        int nouveauPort;
        // Port 0 makes the system pick a free port. The socket is closed before the value is used,
        // so the program can bind it; because it is not 9000, saving triggers the port-change
        // question.
        try (ServerSocket libre = new ServerSocket(0)) {
            nouveauPort = libre.getLocalPort();
        }
        // The values are set on the event thread and waited for, so they are in place before the
        // save click.
        EventQueue.invokeAndWait(() -> {
            port.setValue(nouveauPort);
            delaiNfc.setValue(30);
            assistance.setText("anydesk");
        });
        // invokeLater because the click opens a modal question; waiting for it here would block
        // this thread until the dialog is answered.
        EventQueue.invokeLater(bouton(dialogue, "Enregistrer")::doClick);
        // le changement de port demande un redémarrage : on répond non
        JOptionPane question = composants(fenetre("Le port d'écoute a été modifié"), JOptionPane.class).get(0);
        // The "No" button text comes from UIManager for the dialog's locale, so the lookup matches
        // whatever language JOptionPane uses.
        EventQueue.invokeLater(bouton(question, UIManager.getString("OptionPane.noButtonText", question.getLocale()))::doClick);
        attend(() -> !dialogue.isShowing());

        Properties enregistree = new Properties();
        try (InputStream is = new FileInputStream(new File(dossier, "config.properties"))) {
            enregistree.load(is);
        }
        assertEquals(Integer.toString(nouveauPort), enregistree.getProperty("port"));
        assertEquals("30", enregistree.getProperty("svNfcTimeout"));
        assertEquals("anydesk", enregistree.getProperty("assistance"));
        // The reader checkbox was left alone, so its saved value must stay true.
        assertEquals("true", enregistree.getProperty("svLecteurConnected"));
    }

    @Test
    public void afficherOuvreLeDossierDeConfiguration() throws Exception {
        clique(article("Configurer"));
        JDialog dialogue = fenetre("Paramétrage de MyEasyLocalService");
        EventQueue.invokeLater(bouton(dialogue, "Afficher")::doClick);
        // xdg-open ouvre le dossier dans le gestionnaire de fichiers, dont la fenêtre porte le nom du dossier
        String fenetre = attend(() -> {
            try {
                // The anchored pattern matches a window named exactly after the configuration
                // directory.
                String id = sortie("xdotool", "search", "--name", "^\\.MyEasyLocalService$");
                // xdotool prints one id per line; empty output returns null so attend keeps
                // polling.
                return id.isEmpty() ? null : id.split("\\s+")[0];
            } catch (Exception e) {
                // Supplier cannot throw checked exceptions, so they are wrapped, which ends the
                // wait at once.
                throw new IllegalStateException(e);
            }
        });
        // ProcessHandle.of is empty if the window's process has already exited, and get() then
        // throws.
        ProcessHandle gestionnaire = ProcessHandle.of(Long.parseLong(sortie("xdotool", "getwindowpid", fenetre))).get();
        try {
            // The file manager must have been given the configuration directory as an argument;
            // arguments() can be empty where the platform does not report them.
            assertTrue(Arrays.asList(gestionnaire.info().arguments().get()).contains(MyEasyLocalServiceConfiguration.getConfigDir()));
        } finally {
            // Runs even when the assertion fails, so no file manager or dialog is left behind for
            // the next tests.
            gestionnaire.destroy();
            EventQueue.invokeAndWait(dialogue::dispose);
        }
    }

    @Test
    public void leDialogueAreaFseSeMontreParSonPropreMain() throws Exception {
        AreaFseDialog.main(new String[0]);
        // fenetre waits up to 20 s for the dialog that main shows; finding it is the whole check,
        // then it is disposed on the event thread.
        EventQueue.invokeAndWait(fenetre("© Acme Soft")::dispose);
    }

    @Test
    public void fermerArreteLeProgramme() throws Exception {
        // try-with-resources closes the launched program even when an assertion fails.
        try (MelsProcess mels = new MelsProcess().start()) {
            String classe = "com-sollanor-MyEasyLocalService";
            // l'icône du programme lancé, dans la zone de notification, puis son menu : « Fermer » en est le dernier article
            String icone = attend(() -> fenetreX(classe, "^JavaEmbeddedFrame$"));
            // Button 3 at 12,15 inside the icon window is a right click, which opens the popup
            // menu.
            sortie("xdotool", "mousemove", "--window", icone, "12", "15", "click", "3");
            String popup = attend(() -> fenetreX(classe, "XPopupMenuPeer"));
            Properties geometrie = new Properties();
            // getwindowgeometry --shell prints KEY=VALUE lines, which Properties parses directly.
            geometrie.load(new java.io.StringReader(sortie("xdotool", "getwindowgeometry", "--shell", popup)));
            int x = Integer.parseInt(geometrie.getProperty("X")) + 20;
            // The point lies 20 px in from the left and 8 px above the bottom edge, on the last
            // item; for example, Y=500 and HEIGHT=120 give y=612.
            int y = Integer.parseInt(geometrie.getProperty("Y")) + Integer.parseInt(geometrie.getProperty("HEIGHT")) - 8;
            sortie("xdotool", "mousemove", Integer.toString(x), Integer.toString(y), "click", "1");
            // The program's output is the failure message, so a timeout shows what it printed.
            assertTrue(mels.output(), mels.waitFor(30));
            assertEquals(0, mels.exitValue());
            assertTrue(mels.output().contains("Fermeture demandée..."));
        }
    }

    /** Une fenêtre X de la classe et du nom donnés, ou null. */
    private static String fenetreX(String classe, String nom) {
        try {
            List<String> deLaClasse = Arrays.asList(sortie("xdotool", "search", "--class", classe).split("\\s+"));
            return Arrays.stream(sortie("xdotool", "search", "--name", nom).split("\\s+")).filter(deLaClasse::contains).findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
