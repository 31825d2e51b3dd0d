/*
 * Handles the requests of a local helper service. It reports host and printer configuration,
 * prints downloaded documents, and reads cards through smart-card readers and a serial QR reader.
 * It also captures pad signatures, copies files between URLs, local folders and SMB shares, starts
 * local programs, exchanges files with external programs, forwards HTTP calls and updates itself.
 * Most methods work only on their call's own data and report failures inside a response object
 * instead of throwing. Platform checks choose between a Windows path (Java print services,
 * CreateProcess through JNA, PowerShell) and a Unix path built on CUPS command-line tools. Shared
 * state is small: the version strings, lazily created helpers, and a monitor with two fields
 * through which the signature callback hands its result to the waiting request.
 */
package com.sollanor;

import com.areasante.areapec.connect.servlets.AreaFsePecConnectServlet;
import com.fazecast.jSerialComm.SerialPort;
import com.sollanor.beid.ApiBeid;
import com.sollanor.business.AssistanceResponse;
import com.sollanor.business.BaseResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.business.ConfigResponse;
import com.sollanor.business.CopieResponse;
import com.sollanor.business.FileResponse;
import com.sollanor.business.LireCarteBeidResponse;
import com.sollanor.business.LireCarteResponse;
import com.sollanor.business.NidekResponse;
import com.sollanor.business.OsInformation;
import com.sollanor.business.PrintResponse;
import com.sollanor.business.ReadyResponse;
import com.sollanor.business.UpdateResponse;
import com.sollanor.business.XmlResponse;
import com.sollanor.print.PdfBoxPrintJob;
import com.sollanor.print.Printer;
import com.sollanor.print.PrintingService;
import com.sollanor.sigpad.SigPad;
import com.sollanor.vitale.ApiVitale;
import com.sollanor.wacom.Wacom;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.awt.TrayIcon;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.servlet.http.HttpServletRequest;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.util.LogStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.StringUtil;
import org.springframework.util.StringUtils;

/**
 * Implements both the request interface and the signature-event listener, so one instance serves
 * the requests and also receives the asynchronous signature results that onKLSign waits for.
 */
public class MyActionImpl implements MyAction, KLSignEventSocket.KLSignEventListener {

    private static final Logger logger = Logger.getLogger(MyActionImpl.class);

    private static final Pattern FILENAME_PATTERN = Pattern.compile(".*?(\\w+\\.pdf).*", Pattern.CASE_INSENSITIVE);

    /**
     * Absolute path of the shell script that installs the downloaded assistance disk image on
     * macOS; it is run through bash with the image path as its only argument.
     */
    private static final String SUDO_ANYDESK = "/Library/MyEasyLocalService/bin/sudo-anydesk.sh";

    /**
     * Version of this service as passed to the constructor; a trailing "-SNAPSHOT" is handled
     * specially by the update check, and the value is also sent with every upload in
     * onGetFileFromLocalNetwork.
     */
    private String version;

    /**
     * Tray icon used for notifications, the download tooltip and the update menu; the constructor
     * links it back to this instance.
     */
    private MyTrayIcon myTrayIcon;

    /**
     * Card API created on first use by apiVitale() and then reused for every later read.
     */
    private ApiVitale vitale;

    private ApiBeid apiBeid = new ApiBeid();

    /**
     * Request processor created on the first call to onAreaPecConnect; the same instance then
     * handles every later request.
     */
    private AreaFsePecConnectServlet areaFsePecConnect = null;

    /**
     * Installed assistance version; onUpdateAssistance compares requests with it and replaces it
     * only after a successful install.
     */
    private String assistanceVersion;

    /**
     * Largest expected length asked for in one READ BINARY command: 255 bytes, the largest count a
     * one-byte Le field states directly, since 0x00 there stands for 256.
     */
    private static final int APCV_NFC_MAX_READ_SIZE = 0xFF;

    // KL SIGN CLASS
    private final Object klSignMonitor = new Object();

    /**
     * Status from the latest signature callback; onKLSign clears it before each request, so a null
     * value after the wait means no answer arrived. It is written under klSignMonitor.
     */
    private KLSignEventSocket.SignatureStatus lastKLSignStatus;

    /**
     * Signature bytes delivered together with the latest status; they are only returned when that
     * status is OK.
     */
    private byte[] lastKLSignSignature;

    /**
     * Logs the JVM properties and startup arguments for diagnostics, then links the tray icon to
     * this instance and registers this object as the receiver of signature events; myTrayIcon must
     * not be null.
     */
    public MyActionImpl(MyTrayIcon myTrayIcon, final String version, final String assistanceVersion) throws IOException {
        logger.info("sun.arch.data.model=" + System.getProperty("sun.arch.data.model"));
        logger.info("java.version=" + System.getProperty("java.version"));
        logger.info("java.vm.version=" + System.getProperty("java.vm.version"));
        logger.info("java.vm.name=" + System.getProperty("java.vm.name"));
        logger.info("java.home=" + System.getProperty("java.home"));
        logger.info("java.class.path=" + System.getProperty("java.class.path"));
        logger.info("user.home=" + System.getProperty("user.home"));
        // Arglist
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        // Joins the JVM input arguments with single spaces, e.g. ["-Xmx512m", "-Dx=1"] becomes
        // "-Xmx512m -Dx=1".
        StringBuilder sb = new StringBuilder(32);
        for (String arg : bean.getInputArguments()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(arg);
        }
        logger.info("Arguments de la JVM : " + sb.toString());

        this.myTrayIcon = myTrayIcon;
        this.myTrayIcon.setMyAction(this);
        this.version = version;
        this.assistanceVersion = assistanceVersion;
        KLSignEventSocket.setEventListener(this);
    }

    /**
     * Collects the host name, service version, managed-service flag, short OS name and version,
     * assistance version, and the configured NFC reader and COM port into one response without
     * changing any state.
     */
    @Override
    public ReadyResponse onReady() {
        final MyEasyLocalServiceConfiguration config = MyEasyLocalServiceConfiguration.getInstance();

        ReadyResponse result = new ReadyResponse();
        result.setHostName(HostNameUtil.getHostName());
        result.setVersion(this.version);
        result.setInfogerance(config.isInfogerance());

        OsInformation osInformation = HostNameUtil.getOsInformation();
        result.setOsName(osInformation.getShortName());
        result.setOsVersion(osInformation.getOsVersion());

        // Get Version Assistance distant
        result.setAssistanceVersion(MyUtil.getAssistanceVersion(Platform.isMac()));
        result.setSvNfcReader(config.getSvNfcReader());
        result.setSvPortCom(config.getSvPortCom());

        return result;
    }

    /**
     * Builds newline-separated text: the host name, then the default printer, then one
     * "printer:medias" line per printer. The platform decides whether Java print services or CUPS
     * commands supply the printer data.
     */
    @Override
    public ConfigResponse onConfig() {
        logger.info("onConfig : user.name=" + System.getProperty("user.name"));
        String config = HostNameUtil.getHostName() + "\n";
        if (Platform.isWindows()) {
            config = configWindows(config);
        } else {
            config = configMacOsLinux(config);
        }
        logger.info("\nconfig=" + config.length() + " caractères\n" + config + "\n----");
        ConfigResponse result = new ConfigResponse();
        result.setConfig(config);

        return result;
    }

    /**
     * Appends the default printer and one line per printer with its media list as formatted by
     * Printer.getMediasString; each media name is also logged separately for diagnostics.
     */
    private String configWindows(String config) {
        PrintingService printingService = new PrintingService();
        logger.info("Imprimante par défaut : " + printingService.getDefaultPrinterName());
        config += printingService.getDefaultPrinterName() + "\n";
        List<Printer> printers = printingService.listPrinters();
        if (printers.isEmpty()) {
            logger.warn("Aucune imprimante détectée");
        }
        for (Printer printer : printers) {
            logger.info("imprimante : " + printer.getName());
            for (String media : printer.getMedias()) {
                logger.info("  media : " + media);
            }
            config += printer.getName() + ":" + Printer.getMediasString(printer) + "\n";
        }

        return config;
    }

    /**
     * Parses "lpstat -s" to find the default printer and the queue names, then asks each queue for
     * its options and keeps the values of its InputSlot line as the media list. If the default
     * cannot be read, the placeholder "(indéterminé)" is written instead. If the command fails,
     * the printer list stays empty and only the host and default lines appear.
     */
    private String configMacOsLinux(String config) {
        String defaultPrinterName = "(indéterminé)";
        List<String> printers = new ArrayList<>();
        try {
            // split(" ") drops the trailing empty strings, so the command runs as exactly the two
            // arguments "lpstat" and "-s".
            String commandString = "lpstat -s  ";
            logger.info("Execution de '" + commandString + "' :");
            Process child = Runtime.getRuntime().exec(commandString.split(" "));
            BufferedReader stdinStream = new BufferedReader(
                new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8.name())
            );

            String stdinString = "";
            String ligne;
            while ((ligne = stdinStream.readLine()) != null) {
                stdinString += new String(ligne.getBytes()) + "\n";
            }
            stdinStream.close();

            logger.info("stdin :\n" + stdinString);
            // ParsePrinter
            String[] retourTab = stdinString.split("\n");
            if (retourTab.length == 0) {
                logger.warn("Aucune imprimante détectée");
            }
            for (int i = 0; i < retourTab.length; i++) {
                String printer = retourTab[i];
                // The first output line names the default, in the form "system default
                // destination: Office", so everything after the first colon is kept.
                if ( i == 0) {
                    // 1ere ligne imprimante par défaut
                    int index = printer.indexOf(":");
                    if (index > 0) {
                        printer = printer.substring(index + 1).trim();
                        logger.info("Imprimante par défaut :" + printer);
                        defaultPrinterName = printer;
                    }
                } else {
                    int index = printer.indexOf(":");
                    if (index > 0) {
                        logger.info("printer.substring(0, index).trim(): printer=" + printer + "| index=" + index);
                        printer = printer.substring(0, index).trim();
                        // recherche du nom de l'imprimante
                        index = printer.lastIndexOf(" ");
                        if (index > 0) {
                            printer = printer.substring(index).trim();
                            logger.info("imprimante:" + printer);
                            printers.add(printer);
                        }
                    }
                }
            }
            // stderr is only read after stdout reaches end of stream, and it is used only for the
            // log.
            BufferedReader stderrStream = new BufferedReader(new InputStreamReader(child.getErrorStream(), "UTF8"));

            String stderrString = "";
            while ((ligne = stderrStream.readLine()) != null) {
                stderrString += new String(ligne.getBytes()) + "\n";
            }
            stderrStream.close();

            logger.info("stderr :\n"+ stderrString);
        } catch (IOException e) {
            logger.warn("error",e);
        }
        // Written even when lpstat failed, so the second configuration line is always either the
        // default printer or the placeholder.
        config += defaultPrinterName + "\n";

        try {
            // The index follows the loop so a corrected name can be written back into the same
            // slot of the list.
            int printerIndex = -1;
            for (String printer : printers) {

                printerIndex++;

                String stdinString = getOptions(printer);

                // Example: if "Office1x" returns no options, "Office1" is tried next, and if that
                // one answers it replaces the entry in the list.
                if (stdinString.isEmpty()) {
                    // correction nom : suppression du dernier caractère du nom (deux fois au plus) jusqu'à obtenir les options.
                    String newPrinter = printer.substring(0, printer.length() - 1);
                    logger.warn("CORRECTION 1 'printer' : '" + printer + "' -> '" +
                                newPrinter + "'");
                    printer = newPrinter;
                    stdinString = getOptions(printer);
                    if (stdinString.isEmpty()) {
                        newPrinter = printer.substring(0, printer.length() - 1);
                        logger.warn("CORRECTION 2 'printer' : '" + printer + "' -> '" + newPrinter + "'");
                        printer = newPrinter;
                        stdinString = getOptions(printer);
                    }
                    printer = stdinString.isEmpty() ? printers.get(printerIndex) : printer; // aucune option (file raw) : le nom lu par lpstat reste
                    // Stores the chosen name so the config line below and any later lookup by
                    // index use the same spelling.
                    printers.set(printerIndex, printer);
                }

                String medias = "";
                String[] lignes = stdinString.split("\n");
                for (String ligne : lignes) {
                    // Only the first InputSlot line that has a colon is used. Its choices are
                    // joined with semicolons, and the leading asterisk that lpoptions uses to mark
                    // the current choice is removed. For example "InputSlot/Media Source: Auto
                    // *Tray1 Tray2" gives "Auto;Tray1;Tray2".
                    if (ligne.contains("InputSlot")) {
                        int index = ligne.indexOf(":");
                        if (index > 0) {
                            ligne = ligne.substring(index + 1).trim();
                            String[] values = ligne.split(" ");
                            for (String value : values) {
                                if (value.startsWith("*")) {
                                    value=  value.substring(1);
                                }
                                logger.info(value);
                                if (medias.length() == 0) {
                                    medias = value;
                                } else {
                                    medias += ";" + value;
                                }
                            }
                            // found - end of loop
                            break;
                        }
                    }
                }
                // A queue with no InputSlot line still gets a line, with nothing after the colon.
                config = config + printer + ":" + medias + "\n";
            }

        } catch (IOException e) {
            logger.error("IOException", e);
        }

        return config;
    }

    /**
     * Opens a signature pad, waits up to timeout milliseconds on the pad object, closes the pad,
     * and returns the captured image as PNG bytes. Each of these gives an error response instead:
     * a pad error code, an interrupted wait, a missing signature (reported as a timeout), or a PNG
     * encoding failure.
     */
    @Override
    public BaseResponse<byte[]> onSignotecSign(final boolean includeTimestamp, final long timeout) {
        SigPad sigPad = new SigPad(includeTimestamp);
        try {
            // Object.wait requires holding the pad's monitor; a timeout of 0 makes the wait
            // unbounded, as Object.wait(0) does.
            synchronized (sigPad) {
                sigPad.openPad();
                if (sigPad.getCodeErreur() != 0) {
                    return new BaseResponse<>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
                } else {
                    // Wait for the signature, at most timeout ms
                    sigPad.wait(timeout);
                }
            }
        } catch (InterruptedException exception) {
            return new BaseResponse<>(SigPad.ERROR_GENERIC, "L'attente de signature a été interrompue");
        } finally {
            // Runs on every exit path, including the early error return inside the block, so the
            // pad is closed before any response is built.
            sigPad.close();
        }

        // The error code is read again after the wait, so an error recorded during the wait takes
        // precedence over a missing signature.
        if (sigPad.getCodeErreur() != 0) {
            return new BaseResponse<>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
        } else if (sigPad.getSignature() == null) {
            return new BaseResponse<>(SigPad.ERROR_TIMEOUT, "Temps pour signer dépassé");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ImageIO.write(sigPad.getSignature(), "png", baos);
            return new BaseResponse<>(baos.toByteArray());
        } catch (IOException exception) {
            String message = "Erreur lors de la conversion de la signature au format PNG";
            logger.error(message, exception);
            return new BaseResponse<>(SigPad.ERROR_IMAGE_CONVERSION, message);
        }
    }

    /**
     * Asks a fresh pad instance whether a device is present. A non-zero error code overrides the
     * boolean, and any exception becomes a generic error with its message appended. The instance
     * is closed quietly on all paths.
     */
    @Override
    public BaseResponse<Boolean> onSignotecTestPad() {
        SigPad sigPad = new SigPad(false);
        try {
            boolean present = sigPad.isPadPresent();
            if (sigPad.getCodeErreur() != 0) {
                return new BaseResponse<>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
            }

            return new BaseResponse<>(present);
        } catch (Exception exception) {
            return new BaseResponse<>(SigPad.ERROR_GENERIC, "Erreur lors de la détection de la tablette\u00a0: " + exception.getMessage());
        } finally {
            IOUtils.closeQuietly(sigPad);
        }
    }

    /**
     * Follows the same open, wait and PNG sequence as onSignotecSign for the second pad type, with
     * literal codes: -100 for an interrupted wait, -7 for no signature within the timeout and -6
     * for a PNG failure.
     */
    @Override
    public BaseResponse<byte[]> onWacomSign(final long timeout) {
        Wacom wacom = new Wacom();
        try {
            synchronized (wacom) {
                wacom.openPad();
                if (wacom.getCodeErreur() != 0) {
                    return new BaseResponse<>(wacom.getCodeErreur(), wacom.getMessageErreur());
                } else {
                    // Wait for the signature, at most timeout ms
                    wacom.wait(timeout);
                }
            }
            wacom.close();
        } catch (InterruptedException exception) {
            return new BaseResponse<>(-100, "L'attente de signature a été interrompue");
        }

        if (wacom.getCodeErreur() != 0) {
            return new BaseResponse<>(wacom.getCodeErreur(), wacom.getMessageErreur());
        } else if (wacom.getSignature() == null) {
            return new BaseResponse<>(-7, "Temps pour signer dépassé");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ImageIO.write(wacom.getSignature(), "png", baos);
            return new BaseResponse<>(baos.toByteArray());
        } catch (IOException exception) {
            String message = "Erreur lors de la conversion de la signature au format PNG";
            logger.error(message, exception);
            return new BaseResponse<>(-6, message);
        }
    }

    /**
     * Reports presence for the second pad type; a non-zero error code overrides the boolean, and
     * any exception becomes code -100 with its message.
     */
    @Override
    public BaseResponse<Boolean> onWacomTestPad() {
        Wacom wacom = new Wacom();
        try {
            boolean present = wacom.isPadPresent();
            if (wacom.getCodeErreur() != 0) {
                return new BaseResponse<>(wacom.getCodeErreur(), wacom.getMessageErreur());
            }

            return new BaseResponse<>(present);
        } catch (Exception exception) {
            return new BaseResponse<>(-100, "Erreur lors de la détection de la tablette\u00a0: " + exception.getMessage());
        }
    }

    /**
     * Chooses how a queue is queried: queues whose device URI uses ipp or ipps are asked through
     * ipptool, all others through lpoptions. Either way the raw output text is returned, and
     * configMacOsLinux scans it for an InputSlot line.
     */
    private String getOptions(String printer) throws IOException {
        if (isAirPrintPrinter(printer)) {
            return getAirPrintOptions(printer);
        } else {
            return getLpOptions(printer);
        }
    }

    /**
     * Runs "lpoptions -E -p <queue> -l" with the queue name as a separate argument, so no shell
     * parses it, and returns stdout; stderr is only logged.
     */
    private String getLpOptions(String printer) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("lpoptions", "-E", "-p", printer, "-l");
        pb.redirectErrorStream(false);

        Process process = pb.start();

        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();

        // Each pipe is drained by its own thread at the same time, so the child cannot stall on a
        // full stderr pipe while stdout is being read. Joining both threads and then waitFor
        // ensures all output is in the builders before they are used.
        Thread stdoutThread =
            new Thread(
                () -> {
                    try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stdout.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        logger.error("Erreur lecture stdout", e);
                    }
                });

        Thread stderrThread =
            new Thread(
                () -> {
                    try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stderr.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        logger.error("Erreur lecture stderr", e);
                    }
                });

        stdoutThread.start();
        stderrThread.start();

        try {
            stdoutThread.join();
            stderrThread.join();
            process.waitFor();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because catching InterruptedException cleared it, so
            // callers still see the interruption behind the IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Processus interrompu", e);
        }

        logger.info("stdout :\n" + stdout);
        logger.info("stderr :\n" + stderr);
        return stdout.toString();
    }

    private boolean isAirPrintPrinter(String printer) throws IOException {
        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(new String[]{
                "lpstat", "-v"
            }).getInputStream()))) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(printer) && (line.contains("ipp://") || line.contains("ipps://"))) {
                    logger.info("AirPrinter " + printer);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a get-printer-attributes request to the queue's IPP URI with ipptool in verbose test
     * mode and returns stdout only.
     */
    private String getAirPrintOptions(String printer) throws IOException {
        String ippUrl = getIppUrl(printer);
        // URL passée en argument distinct, sans interprétation par un shell
        ProcessBuilder pb = new ProcessBuilder("ipptool", "-tv", ippUrl, "get-printer-attributes.test");

        Process process = pb.start();
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        return output.toString();
    }

    private String getIppUrl(String printer) throws IOException {
        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(new String[]{
                "lpstat", "-v"
            }).getInputStream()))) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(printer)) {
                    int start = line.indexOf("ipp");
                    if (start != -1) {
                        return line.substring(start).trim();
                    }
                }
            }
        }
        throw new IOException("URL IPP introuvable pour " + printer);
    }

    /**
     * Prints in PDF mode; the page-size, density, orientation and swap options only reach the
     * Windows PDF path.
     */
    @Override
    public PrintResponse onPdfFilePrint(final String pdfUrl, final String printer, final String media, String jSessionId, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions) {
        return print(pdfUrl, printer, media, jSessionId, true, useDocumentPageSize, density, orientation, swapDimensions);
    }

    /**
     * Prints the downloaded bytes unchanged: Windows sends them through a Java print service, and
     * other systems pass "-o raw" to lp.
     */
    @Override
    public PrintResponse onRawFilePrint(final String pdfUrl, final String printer, final String media, String jSessionId) {
        return print(pdfUrl, printer, media, jSessionId, false, false, null, null, false);
    }

    /**
     * Downloads the document and then prints it with the platform's mechanism. Only a failed
     * download produces an error response (code -1); print failures are logged, and a default
     * PrintResponse is returned.
     */
    public PrintResponse print(String pdfUrl, String printer, String media, String jSessionId, boolean pdfPrint, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions) {
        if (!pdfUrl.startsWith("file:")) {
            pdfUrl = pdfUrl + "&mode=inline";
        }

        logger.info("onPrint() pdfUrl=[" + pdfUrl + "] printer=[" + printer + "] media=[" + media + "] jSessionId=[***]");
        byte[] fileContent = null;
        try {
            URL url = new URL(pdfUrl);
            URLConnection urlConnection = url.openConnection();
            // The session id is sent as a JSESSIONID cookie, so the download runs in the caller's
            // server session; the id is masked in the log above.
            if (jSessionId != null) {
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
            }
            fileContent = IOUtils.toByteArray(urlConnection.getInputStream());
            logger.info("Taille du fichier à imprimer: " + fileContent.length);
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        // fileContent is only assigned after the whole stream has been read, so any download
        // failure leaves it null.
        if (fileContent == null) {
            PrintResponse result = new PrintResponse();
            result.setErrCode(-1);
            result.setErrLib("Document à imprimer non téléchargé");
            return result;
        }

        logger.info("osName=" + System.getProperty("os.name"));
        if (Platform.isWindows()) {

            if (pdfPrint) {
                // MODE PDF

                // check mode
                if (fileContent.length > 10) {
                    // Reads the eight-byte header, e.g. "%PDF-1.3", and the byte after it. Only
                    // files longer than ten bytes are checked, and versions 1.2 and 1.3 followed
                    // by CR or LF get a warning.
                    String pdfentete = new String(fileContent, 0, 8);
                    String pdfSeparateur = new String(fileContent, 8, 1);

                    boolean isSeparateur = pdfSeparateur.equals("\n") || pdfSeparateur.equals("\r");
                    if (isSeparateur) {
                        if ( pdfentete.equalsIgnoreCase("%PDF-1.2")) {
                            logger.warn(" PDF 1.2 détecté");
                        } else if ( pdfentete.equalsIgnoreCase("%PDF-1.3")) {
                            logger.warn(" PDF 1.3 détecté");
                        }
                    }
                    logger.info("version pdf : [" + pdfentete.substring(0,8) + "]");
                }

                String filename = null;
                // The file name comes from the URL through FILENAME_PATTERN and stays null when
                // the URL has no name ending in .pdf; it is passed on to the print job.
                final Matcher m = FILENAME_PATTERN.matcher(pdfUrl);
                if (m.matches()) {
                    filename = m.group(1);
                }

                // A failed PDF job is logged, followed by the active print service and every
                // installed printer name, to help match the requested name. The caller still gets
                // a default response.
                try {
                    PdfBoxPrintJob.printJob(printer, media, fileContent, filename, useDocumentPageSize, density, orientation, swapDimensions);
                } catch (Exception exc) {
                    logger.warn("Erreur print as pdf '" + printer + "' '" + media + "'", exc);

                    // debugage

                    try {
                        PrintingService printingService = new PrintingService();
                        logger.info("print service:" + printingService.getActualPrintService().getName());

                        List<Printer> lst = printingService.listPrinters();
                        for (Printer printer2 : lst) {
                            logger.info("printer : " + printer2.getName());
                        }
                    } catch (Exception exc2) {
                        logger.warn("Exception ", exc2);
                    }
                }
            } else {
                // MODE RAW

                // si aucune imprimante n'est spécifiée, utiliser l'imprimante par défaut
                if ((printer == null) || (printer.isEmpty())) {
                    // A missing or empty printer name falls back to the system default printer
                    // before the raw lookup.
                    PrintingService printingService = new PrintingService();
                    printer = printingService.getDefaultPrinterName();
                }
                try {
                    printRawDocument(fileContent, printer, media);
                } catch (Exception e) {
                    logger.warn("Exception:", e);
                }
            }

        } else {
            // Builds the lp command. Without a printer it stays plain "lp", so the default
            // destination is used and no PageSize, raw or InputSlot option is added.
            String commandString = "lp";
            if (printer != null) {
                commandString += " -d " + printer;
                if (pdfPrint) {
                    commandString += " -o PageSize=A4";
                } else {
                    commandString += " -o raw";
                }
                if (media != null) {
                    // remove blanks in media name
                    media = media.replace(" ", "");
                    // The command is later split on single spaces, so blanks are removed from the
                    // media name: "Tray 2" becomes "Tray2" and stays one argument.
                    commandString += " -o InputSlot=" + media;
                }
            }
            try {
                logger.info("Execution de '" + commandString + "' :");
                // The document is written to lp's standard input, and closing the stream gives lp
                // end of input; stdout and stderr are read afterwards for the log only.
                Process child = Runtime.getRuntime().exec(commandString.split(" "));
                OutputStream stdout = child.getOutputStream();
                stdout.write(fileContent);
                stdout.close();

                InputStream stdinStream = child.getInputStream();

                String stdinString = "";
                int stdinChar;
                while ((stdinChar = stdinStream.read()) != -1) {
                    stdinString += (char) stdinChar;
                }
                stdinStream.close();

                logger.info("stdin :\n" + stdinString);

                InputStream stderrStream = child.getErrorStream();

                String stderrString = "";
                int stderrChar;
                while ((stderrChar = stderrStream.read()) != -1) {
                    stderrString += (char) stderrChar;
                }
                stderrStream.close();

                logger.info("stderr :\n" + stderrString);

            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        logger.info("Après édition");
        // Returned whether or not the Windows job or lp succeeded.
        return new PrintResponse();
    }

    /**
     * Sends the bytes unchanged to the first print service whose name contains the requested name,
     * ignoring case; media is only logged here. The AUTOSENSE flavor leaves it to the service to
     * recognise the data format.
     */
    private void printRawDocument(byte[] document, String printer, String media) throws PrintException, IOException {
        logger.info("rawPrint printer=" + printer + " media=" + media);
        // Precondition: a matching service must exist, because the result is used directly to
        // create the job.
        PrintService printService = findPrintService(printer);
        logger.info("Printer online: " + printService);
        // This is the default print job
        DocPrintJob job = printService.createPrintJob();
        InputStream is = new ByteArrayInputStream(document);
        // This flavor gets us a potentially parseble version
        // of our document (designed to allow for non-ASCII
        // additional character sets)
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        // We prepare or document that will be sent to our
        // printer job
        Doc doc = new SimpleDoc(is, flavor, null);
        logger.info("avant printJob");
        // And send our document to our printer job
        job.print(doc, null);

        is.close();

        logger.info("après printJob");
    }

    /**
     * Reads a card through the lazily created ApiVitale instance and returns its XML as received.
     */
    @Override
    public LireCarteResponse onLireCarte() {
        String xml = apiVitale().lireCarte();

        LireCarteResponse result = new LireCarteResponse();
        result.setXml(xml);

        return result;
    }


    /**
     * Reads through the shared apiBeid instance; an interrupted read is logged and answered with
     * empty XML instead of an error code.
     */
    @Override
    public LireCarteBeidResponse onLireCarteBeid() {
        String xml = "";
        try{
            xml = apiBeid.lireCarte();
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
        }

        LireCarteBeidResponse result = new LireCarteBeidResponse();
        result.setXml(xml);

        return result;
    }

    /**
     * Starts the assistance program for the current OS: a configured or default executable on
     * Windows, an application bundle on macOS, or a command on Linux; any other OS gets code -1.
     * On Windows it starts without waiting. Elsewhere this call blocks until the child has closed
     * its output streams.
     */
    @Override
    public AssistanceResponse onAssistance() {
        AssistanceResponse result = new AssistanceResponse();

        String commandString;
        // An empty configured command falls back to "assistance.exe", which is given without a
        // directory.
        if (Platform.isWindows()){
            commandString = MyEasyLocalServiceConfiguration.getInstance().getAssistance();
            if (StringUtil.isEmpty(commandString)) {
                commandString = "assistance.exe";
            }
        } else if (Platform.isMac()) {
            commandString = "open -a /Applications/assistance.app";
        } else if (Platform.isLinux()) {
            commandString = "command teamviewer";
        } else {
            result.setErrCode(-1);
            result.setErrLib("OS non supporté");
            return result;
        }

        try {
            logger.info("Avant lancement " + commandString);

            // The command is split on spaces into separate arguments, so "open -a
            // /Applications/assistance.app" runs open with two arguments; stdout is read to its
            // end before stderr.
            if (!Platform.isWindows()) {
                Process child = Runtime.getRuntime().exec(commandString.split(" "));

                logger.info("Après lancement " + commandString);

                InputStream stdinStream = child.getInputStream();

                String stdinString = "";
                int stdinChar;
                while ((stdinChar = stdinStream.read()) != -1) {
                    stdinString += (char) stdinChar;
                }
                stdinStream.close();

                logger.info("stdin :\n" + stdinString);

                InputStream stderrStream = child.getErrorStream();

                String stderrString = "";
                int stderrChar;
                while ((stderrChar = stderrStream.read()) != -1) {
                    stderrString += (char) stderrChar;
                }
                stderrStream.close();

                logger.info("stderr :\n" + stderrString);


            } else {
                // createChildProcess reports failures inside its response rather than by throwing,
                // so on Windows the response text is only logged and the result keeps its default
                // code.
                CommandeResponse response = createChildProcess(commandString, false);
                logger.info(response.getErrLib());
            }
        } catch (IOException e) {
            logger.error("IOException", e);
            result.setErrCode(-1);
            result.setErrLib(e.getMessage());
        }

        return result;
    }

    /**
     * Forwards the raw request to a processor created on first use and returns its reply as XML.
     */
    @Override
    public XmlResponse onAreaPecConnect(String requete) {
        if (areaFsePecConnect == null) {
            logger.info("AreaPecConnect n'est pas chargé");
            this.areaFsePecConnect = new AreaFsePecConnectServlet(null);
        }
        else {
            logger.info("AreaPecConnect est déjà chargé");
        }

        logger.info("Envoi de la requete à areaPecConnect");

        XmlResponse xmlResponse = new XmlResponse();
        String xml;

        // The request is passed together with the charset name "UTF8".
        xml = this.areaFsePecConnect.processRequest(requete, "UTF8");

        logger.info("Récupération de la réponse xml");

        xmlResponse.setXml(xml);

        logger.info("Set de la réponse xml dans xmlResponse");

        return xmlResponse;
    }

    /**
     * Get an input stream from a byte buffer. Reading the stream consumes the buffer's remaining bytes.
     *
     * @param buf
     *            the buffer.
     * @return the input stream.
     */
    public static InputStream newInputStream(final ByteBuffer buf) {
        return new InputStream() {
            @Override
            public synchronized int read() throws IOException {
                if (!buf.hasRemaining()) {
                    return -1;
                }
                // Masks the byte to 0..255 so a stored 0xFF is not mistaken for -1, the
                // end-of-stream value.
                return buf.get() & 0xFF;
            }

            // Copies at most the buffer's remaining bytes and returns that count. Once the buffer
            // is empty it returns 0 rather than -1, which is why the copy loops in this class stop
            // on a count that is not positive.
            @Override
            public synchronized int read(final byte[] bytes, final int off, int len) throws IOException {
                len = Math.min(len, buf.remaining());
                buf.get(bytes, off, len);
                return len;
            }
        };
    }


    /**
     * Creates the card API with two null arguments on first use and returns the same instance
     * afterwards.
     */
    private ApiVitale apiVitale() {
        if (vitale == null) {
            vitale = new ApiVitale(null, null);
        }
        return vitale;
    }

    /**
     * Runs the update check and install between hiding and restoring the tray menu; it returns the
     * response from onUpdateExecute, which is never filled in.
     */
    @Override
    public UpdateResponse onUpdate(boolean isSilence, String askedByMeo) {
        // Cache l'option de menu mise à jour pour empêcher l'utilisateur de lancer plusieurs téléchargements en parallèle.
        myTrayIcon.showPopupMenu(false);

        UpdateResponse result = onUpdateExecute(isSilence, askedByMeo);

        // Rétablit l'option de menu mise à jour une fois le processus de téléchargement / installation terminé.
        myTrayIcon.showPopupMenu(true);

        return result;
    }

    /**
     * Reads the published version for this OS and lets a newer requested version replace it. It
     * compares the result with the running version and, when an update is due, downloads the
     * installer to a temporary file and launches it. Every outcome is reported through tray
     * notifications.
     */
    private UpdateResponse onUpdateExecute(boolean isSilence, String askedByMeo) {
        UpdateResponse result = new UpdateResponse();

        String operatingSystem = null;
        String extension = null;

        if (Platform.isWindows()) {
            operatingSystem = "windows";
            extension = ".exe";
        } else if (Platform.isMac()) {
            operatingSystem = "macos";
            extension = ".pkg";
            // Enables the SNI extension for JSSE TLS connections opened after this point,
            // including the downloads below.
            System.setProperty("jsse.enableSNIExtension", "true");
        } else if (Platform.isLinux()) {
            operatingSystem = "linux";
            extension = ".bsx";
        } else {
            // OS non supporté
            myTrayIcon.showNotification("Votre système d'exploitation n'est pas pris en charge", TrayIcon.MessageType.ERROR);
            return result;
        }

        // The server can be replaced with the system property reflex.mels.updateServer; the value
        // must end with a slash, because paths are appended to it directly.
        final String updateServer = System.getProperty("reflex.mels.updateServer", "https://www.product.example/");
        final String currentVersionUrl = updateServer + MyEasyLocalService.APPLICATION_NAME + ".txt";

        String currentVersion = null;
        try {
            URL url = new URL(currentVersionUrl);
            URLConnection urlConnection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            // The version file holds lines such as "windows=2.4.1"; the text after the first "="
            // is taken, and when several lines start with the OS name, the last one wins.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(operatingSystem)) {
                    currentVersion = line.split("=")[1];
                }
            }
        } catch (Exception exception) {
            logger.error("Erreur lors de la récupération du fichier de version", exception);
        }

        // Comparaison de la version demandée par MEO avec celle disponible.
        // Si la version demandée est plus récente, alors elle remplace la version disponible
        if (askedByMeo != null && !askedByMeo.isEmpty() && (currentVersion == null || compareVersions(askedByMeo, currentVersion) > 0)) {
            // A requested version replaces the published one only when nothing was published or it
            // is newer. For example, requested "2.10.0" beats published "2.9.3", because
            // compareVersions compares the parts as numbers.
            currentVersion = askedByMeo;
        }

        if (currentVersion != null && !currentVersion.isEmpty()) {
            // On supprime la partie "-SNAPSHOT" de la version de MELS si elle est présente
            final boolean versionIsSnapshot = version.endsWith("-SNAPSHOT");
            // Example: a running "2.4.1-SNAPSHOT" against published "2.4.1" is not reported as
            // current because it is a snapshot, and compareVersions returns 0, so the release is
            // downloaded over the snapshot.
            final String versionCorrigee = version.replace("-SNAPSHOT", "");

            if (currentVersion.equals(versionCorrigee) && !versionIsSnapshot) {
                myTrayIcon.showNotification("Vous avez déjà la dernière version.", TrayIcon.MessageType.INFO);
            } else if (compareVersions(versionCorrigee, currentVersion) > 0) {
                myTrayIcon.showNotification("Votre version est plus récente que la dernière version disponible.", TrayIcon.MessageType.INFO);
            } else {
                // Mise à jour à effectuer
                myTrayIcon.showNotification("Téléchargement de la version : " + currentVersion, TrayIcon.MessageType.NONE);

                // Both timestamps start when the download begins; only the notification time moves
                // forward, once per notice.
                long lastNotification = System.currentTimeMillis(); // Dernière notification envoyée
                long lastTooltip = lastNotification; // Début du téléchargement

                // Installer URL layout: server + "media/" + application name + "-installer-" +
                // version + extension, e.g. "<server>media/<app>-installer-2.4.1.exe" on Windows.
                final String fileUrl = updateServer +
                                        "media/" +
                                        MyEasyLocalService.APPLICATION_NAME +
                                        "-installer-" +
                                        currentVersion +
                                        extension;

                logger.info("fileUrl = " + fileUrl);

                InputStream in = null;
                FileOutputStream out = null;
                File tmpExecutableFile = null;
                try {
                    URL url = new URL(fileUrl);
                    URLConnection urlConnection = url.openConnection();

                    // Sizes are tracked in kilobytes; a server that sends no length yields -1,
                    // which integer division turns into 0, and the percentage then stays at 0.
                    int totalSize = urlConnection.getContentLength() / 1024;
                    in = urlConnection.getInputStream();
                    // createTempFile puts random characters between the prefix and the extension,
                    // so each run gets a unique name that still ends in .exe, .pkg or .bsx.
                    tmpExecutableFile = File.createTempFile(MyEasyLocalService.APPLICATION_NAME +
                                                            "-installer-" +
                                                            currentVersion +
                                                            "-", extension);
                    // The temporary installer is removed when this JVM exits normally, which may
                    // happen while the installer is running.
                    tmpExecutableFile.deleteOnExit();
                    // The result of setting the executable flag is only logged; on Linux the
                    // launch command also runs chmod u+x.
                    boolean executable = tmpExecutableFile.setExecutable(true);
                    logger.info("setExecutable " + tmpExecutableFile + " - " + (executable ? "OK" : "KO"));
                    out = new FileOutputStream(tmpExecutableFile);
                    // buffer case of VDN
                    byte[] buffer = new byte[65536];
                    int length;
                    int downloaded = 0;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);

                        // Mise à jour du tooltip de la tray icon et de son menu
                        downloaded += length / 1024;
                        // Per-chunk kilobyte counts are truncated: a full 65536-byte chunk adds
                        // 64, but a 900-byte chunk adds 0. For example, 16 full chunks out of a
                        // 2048 KB total give 1024 * 100 / 2048 = 50%.
                        int pourcent = totalSize > 0 ? downloaded * 100 / totalSize : 0;

                        // mise à jour de la tooltip passé les 100 premières ms
                        if (System.currentTimeMillis() - lastTooltip >= 100) {
                            myTrayIcon.setTooltip("Téléchargement de la version " + currentVersion + " : " + pourcent + "%");
                        }

                        // soit 1min
                        if ((System.currentTimeMillis() - lastNotification) >= (1 * 60 * 1000)) {
                            // Notices are sent at most once a minute, each showing the percentage
                            // reached so far.
                            myTrayIcon.showNotification(""
                                + "Téléchargement de la mise à jour "
                                + MyEasyLocalService.APPLICATION_NAME + "\u00a0: "
                                + " " + pourcent + "%",
                                TrayIcon.MessageType.INFO);
                            lastNotification = System.currentTimeMillis();
                        }
                    }
                } catch (Exception exception) {
                    // Clearing the reference marks the download as failed, so the launch step
                    // below is skipped and the error notice is shown instead.
                    tmpExecutableFile = null;
                    logger.error("Erreur lors du téléchargement de la nouvelle version", exception);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                    // Runs after success and failure alike, closing both streams and calling
                    // resetTooltip on the tray icon.
                    myTrayIcon.resetTooltip();
                }

                if (tmpExecutableFile != null) {
                    try {
                        // Launch form per OS: Windows quotes the path and may add /SILENT, macOS
                        // puts "open" in front, and Linux builds "chmod u+x <path> && <path>",
                        // which needs a shell.
                        String commandString = tmpExecutableFile.getCanonicalPath();

                        if (Platform.isWindows()) {
                            commandString = '\"' + commandString + '\"';
                            // Integrate updater option
                            if (isSilence) {
                                commandString += " /SILENT";
                            }
                        }

                        if (Platform.isMac()) {
                            // Integrate updater
                            commandString = "open " + commandString;
                        } else if (Platform.isLinux()) {
                            commandString = "chmod u+x " + commandString + " && " + commandString;
                        }

                        myTrayIcon.showNotification("Lancement de l'installation, redémarrez votre navigateur à l'issue de celle-ci", TrayIcon.MessageType.INFO);

                        logger.info("Execution de " + commandString + " :");
                        // Only the Linux form uses shell syntax, so it alone goes through sh -c;
                        // the other forms are passed to Runtime.exec as one string, which splits
                        // them into arguments itself.
                        if (Platform.isLinux()) {
                            Runtime.getRuntime().exec(new String[] {"sh", "-c", commandString});
                        } else {
                            Runtime.getRuntime().exec(commandString);
                        }
                    } catch (IOException e) {
                        logger.error("IOException", e);
                    }
                } else {
                    myTrayIcon.showNotification("Une erreur est survenue lors du téléchargement du fichier. Veuillez ré-essayer plus tard.", TrayIcon.MessageType.ERROR);
                }
            }
        } else {
            myTrayIcon.showNotification("Impossible de déterminer la version à télécharger.", TrayIcon.MessageType.ERROR);
        }

        return result;
    }

    /**
     * Reads key=value lines from the request, optionally deletes one old file beside a local
     * target, then delegates the copy. Unknown keys and lines whose "=" is missing or comes first
     * are ignored.
     */
    @Override
    public CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId) {
        String sourceURL = "";
        String targetURL = "";
        String domain    = "";
        String login     = "";
        String password  = "";
        String fileToDelete = null;

        if (!requete.isEmpty()) {
            String[] lignes = requete.split("\n");

            for (String ligne : lignes) { // Key Value par ligne
                int pos = ligne.indexOf("=");
                if (pos > 0) {
                    String clef = ligne.substring(0, pos).trim();
                    // Only the first "=" separates key from value, and the value is not trimmed,
                    // so "password=a=b " keeps "a=b " exactly.
                    String val = ligne.substring(pos + 1);

                    if ("sourceURL".equals(clef)) {
                        sourceURL = val;
                    } else if ("targetURL".equals(clef)) {
                        targetURL = val;
                    } else if ("domain".equals(clef)) {
                        domain = val;
                    } else if ("login".equals(clef)) {
                        login = val;
                    } else if ("password".equals(clef)) {
                        password = val;
                    } else if ("fileToDelete".equals(clef)) {
                        fileToDelete = val;
                    }
                }
            }

        }

        if (fileToDelete != null && !fileToDelete.isEmpty()) {
            logger.info("File to delete : " + fileToDelete);
            File file = new File(fileToDelete);
            // Deletion is limited to the folder of a local target. With targetURL
            // "file:/data/out/new.txt", "/data/out/old.txt" is deleted, but "/data/tmp/old.txt",
            // or any file when the target is not a file: URL, is only logged. Both paths are
            // normalized first, so "/data/out/../out/old.txt" also counts as inside.
            File targetDir = targetURL.startsWith("file:") ? new File(targetURL.substring(5)).getAbsoluteFile().getParentFile() : null;
            // seul un fichier du dossier de la cible locale (file:) est supprimé
            if (targetDir == null || !targetDir.toPath().normalize().equals(file.getAbsoluteFile().toPath().normalize().getParent())) {
                logger.warn("File not deleted, outside the target folder : " + fileToDelete);
            } else if (file.exists()) {
                file.delete();
                logger.info("File deleted : " + fileToDelete);
            }
        }

        // The copy runs whether or not a file was deleted.
        return onPutFileToLocalNetwork(sourceURL, targetURL, domain, login, password, jSessionId);
    }

    /**
     * Downloads the source into memory, then writes it either to a local path (target "file:...")
     * or to an SMB share reached with NTLM credentials. Codes: -1 or -2 for a missing source or
     * target, 20 or 21 for local file errors, -20 for a target that is not a file, and -10 to -13
     * for SMB URL, protocol, host and other I/O failures.
     */
    private CopieResponse onPutFileToLocalNetwork(String sourceURL,
                                                  String targetURL,
                                                  String domain,
                                                  String login,
                                                  String password,
                                                  String jSessionId) {
        // Debug logging is fixed on here, so the source, target, domain and login are logged on
        // every call; the password is masked.
        boolean dbg = true;

        CopieResponse response = new CopieResponse();

        if ( (sourceURL == null) || (sourceURL.isEmpty()) ) {
            response.setErrCode(-1);
            response.setErrLib("source file null or empty");
        }

        if (targetURL == null) {
            response.setErrCode(-2);
            response.setErrLib("null target url");
        }

        // pré-lecture du fichier
        logger.info("before reading.. (" + sourceURL + ")");
        // The whole source is read into one buffer by MyUtil.getBytesFromUrl using the session id.
        // A null buffer still leads to the target being created or truncated, only with no content
        // written.
        ByteBuffer byteBuffer = MyUtil.getBytesFromUrl(sourceURL, jSessionId, logger);
        logger.info("after reading.. (" + sourceURL + ")");

        if (byteBuffer == null) {
            logger.warn("null buffer");
        }

        if (dbg) {
            logger.info("MyActionImpl.onPutFileToLocal()");
        }

        // A "file:" target is written straight to the path after the prefix, e.g.
        // "file:/data/out/a.pdf" becomes "/data/out/a.pdf", and the SMB setup below is skipped.
        if (targetURL.startsWith("file:")) {
            response.setErrCode(0);
            // suppression du préfixe
            String localURL = targetURL.substring(5);
            try {
                // Opening the stream creates the file or truncates an existing one, so an earlier
                // file with that name is replaced.
                FileOutputStream out = new FileOutputStream(localURL);
                byte[] buffer = new byte[1024];

                int length;
                if (byteBuffer!=null){
                    InputStream in = newInputStream (byteBuffer);
                    // Copies in 1 KB steps until the stream returns no bytes.
                    while (in != null && (length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }

                out.close();
            } catch (FileNotFoundException e) {
                logger.error(e);
                response.setErrCode(20);
                response.setErrLib("file not found - " + e.getMessage());
            } catch (IOException e) {
                logger.error(e);
                response.setErrCode(21);
                response.setErrLib("file not writable/readable - " + e.getMessage());
            }

            return response;
        }

        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);

        if (dbg) {
            logger.info("source : [" + sourceURL + "]");
            logger.info("target : [" + targetURL + "]");
            logger.info("domain : [" + domain + "]");
            logger.info("login  : [" + login + "]");
            logger.info("passwd : ***");
        }

        if (dbg) {
            LogStream.getInstance().flush(); // test
            logger.info("avant l'acces fichier");
            LogStream.getInstance().flush(); // test
        }
        // Called before any SmbFile is built, so whatever it configures applies to this copy.
        MyUtil.initJcif();

        try {
            SmbFile file = new SmbFile(targetURL, auth);

            // A target that exists but is not a file gets -20 and nothing is written; a missing
            // target is created first.
            if (file.exists() && !file.isFile()) {
                response.setErrCode(-20);
                response.setErrLib("this is not a file.");
            } else {
                if (!file.exists()) {
                    logger.info(targetURL + " : file dont exists ");
                    file.createNewFile();
                }

                // When the share reports the file as not writable, nothing is written and no error
                // code is set.
                if (file.canWrite()) {
                    logger.info(targetURL + " : writable");

                    // This text only supplies the byte count logged below; it is not written to
                    // the share.
                    String str = "";

                    if (byteBuffer == null) {
                        str = "empty buffer";
                    } else {
                        str = byteBuffer.toString();
                    }
                    logger.warn(str);

                    // ajout des informations de dates de debug
                    str += "\ntime:" + (new Date()).getTime() ;
                    str += "\ninput str:";
                    str += sourceURL;

                    // ecriture du fichier
                    SmbFileOutputStream out = new SmbFileOutputStream(file);
                    if (dbg) {
                        logger.info("writing " + str.length() + " bytes");
                    }

                    // buffer case of VDN
                    byte[] buffer = new byte[1024];
                    int length;

                    if (byteBuffer!=null){
                        InputStream in = newInputStream (byteBuffer);

                        while (in != null && (length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }

                    out.close();
                }
            }
        } catch (MalformedURLException e) {
            // jcifs' SmbException, MalformedURLException and UnknownHostException all extend
            // IOException, so they must be caught before the general IOException to get their own
            // codes.
            response.setErrCode(-10);
            response.setErrLib(e.getMessage());
            logger.warn(e.getMessage());
        } catch (SmbException e) {
            response.setErrCode(-11);
            response.setErrLib(e.getMessage());
            logger.warn(e.getMessage());
        } catch (UnknownHostException e) {
            response.setErrCode(-12);
            response.setErrLib(e.getMessage());
            logger.warn(e.getMessage());
        } catch (IOException e) {
            response.setErrCode(-13);
            response.setErrLib(e.getMessage());
            logger.warn(e.getMessage());
        }

        if (dbg) {
            logger.info("avant sortie ");
            logger.info("Code erreur : " + response.getErrCode());
            logger.info("Desc erreur : " + response.getErrLib()) ;
        }

        return response;
    }

    /**
     * Reads the request lines like onPutFileToLocalNetwork, with two repeatable keys:
     * "field=name:value" entries become upload form fields, and "option=name:value" entries go
     * into the options map. Every field or option value must contain a colon.
     */
    @Override
    public CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId) {
        String sourceURL   = "";
        String sourceFilter= "";
        String targetURL   = "";
        String domain      = "";
        String login       = "";
        String password    = "";
        String val;
        String clef;

        HashMap<String, String> fields  = new HashMap<String, String>();
        HashMap<String, String> options = new HashMap<String, String>();

        if (!requete.isEmpty()) {
            String[] lignes = requete.split("\n");

            for (String ligne : lignes) { // Key Value par ligne
                int pos = ligne.indexOf("=");
                if (pos > 0) {
                    clef = ligne.substring(0, pos).trim();
                    val = ligne.substring(pos + 1);
                    if ("sourceURL".equals(clef)) {
                        sourceURL = val;
                    } else if ("sourceFilter".equals(clef)) {
                        sourceFilter = val;
                    } else if ("targetURL".equals(clef)) {
                        targetURL = val;
                    } else if ("domain".equals(clef)) {
                        domain = val;
                    } else if ("login".equals(clef)) {
                        login = val;
                    } else if ("password".equals(clef)) {
                        password = val;
                    } else if ("field".equals(clef)) { // fields : parameters for targetURL
                        // The first colon splits name from value, so "field=patientId:42:A" gives
                        // name "patientId" and value "42:A"; names are trimmed, values are not.
                        pos = val.indexOf(":");
                        String fieldKey= val.substring(0, pos).trim();
                        String fieldValue = val.substring(pos + 1);
                        fields.put(fieldKey, fieldValue);
                    }  else if ("option".equals(clef)) { // options
                        pos = val.indexOf(":");
                        String optionKey = val.substring(0, pos).trim();
                        String optionValue = val.substring(pos + 1);
                        options.put(optionKey, optionValue);
                    }
                }
            }
        }

        return onGetFileFromLocalNetwork(sourceURL, sourceFilter, targetURL, domain, login, password, jSessionId, fields, options);
}

    /**
     * Uploads files from a local folder or an SMB share to targetURL through MyUtil.uploadFlux,
     * adding each upload's reply as one line of the response text. A local source handles one
     * named file; an SMB source handles every match of the filter and deletes each file after its
     * upload.
     */
    private CopieResponse onGetFileFromLocalNetwork( String sourceURL,
                                                    String sourceFilter,
                                                    String targetURL,
                                                    String domain,
                                                    String login,
                                                    String password,
                                                    String jSessionId,
                                                    HashMap<String, String> fields,
                                                    HashMap<String, String> options) {
        boolean dbg = false;

        CopieResponse response = new CopieResponse();

        if ( (sourceURL == null) || (sourceURL.isEmpty()) ) {
            response.setErrCode(-1);
            response.setErrLib("source file null or empty");
        }

        if ( (sourceFilter == null) || (sourceFilter.isEmpty()) ) {
            response.setErrCode(-2);
            response.setErrLib("source filter null or empty");
        }

        if (targetURL == null) {
            response.setErrCode(-3);
            response.setErrLib("null target url");
        }

        logger.info("after reading.. (" + sourceURL + ")");

        if (dbg) {
            logger.info("MyActionImpl.onGetFileToLocal()");
        }

        // For a local source the filter is the file name itself: "file:/exch/" with filter
        // "out.txt" reads "/exch/out.txt". This branch returns before the SMB code.
        if (sourceURL.startsWith("file:")) {
            response.setErrCode(0);
            // suppression du préfixe
            String localURL = sourceURL.substring(5) + sourceFilter;
            String flux = null;
            try {
                if (new File(localURL).exists()) {
                    flux = FileUtils.readFileToString(new File(localURL), "utf-8");
                    // This puts "filename" into the caller's own fields map, and only when the map
                    // has no such entry yet.
                    HashMap<String, String> tmpfields = fields;
                    if (!tmpfields.containsKey("filename")) {
                        tmpfields.put("filename", new File(localURL).getName());
                    }
                    // The file is read as UTF-8 text and sent with its base name, the session id
                    // and this service's version.
                    String retourUpload = MyUtil.uploadFlux(targetURL, new File(localURL).getName(), flux, jSessionId, logger, tmpfields, this.version);
                    response.setReponse(retourUpload + "\n");
                } else {
                    response.setErrCode(-10);
                    response.setErrLib("file not written yet");
                }
            } catch (IOException e) {
                logger.error(e);
                response.setErrCode(20);
                response.setErrLib(e.getMessage());
            }

            return response;
        }

        // The SMB branch only runs when none of the checks above has set an error code.
        if (response.getErrCode() == 0) {
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);

            if (dbg) {
                logger.info("source : " + sourceURL);
                logger.info("target : " + targetURL);
                logger.info("domain : " + domain);
                logger.info("login  : " + login);
                logger.info("passwd : ***");
            }

            if (dbg) {
                logger.info("avant l'acces fichier");
            }

            boolean deleteAfterUpload = true;
            boolean testActivisuComplet = false;

            // Content testing is always on, so only files accepted by MyUtil.testFluxActivisu are
            // uploaded and deleted; the others stay on the share.
            testActivisuComplet = true;

            MyUtil.initJcif();

            try {
                logger.info("before new smbfile");
                SmbFile file = new SmbFile(sourceURL, auth);
                logger.info("after new smbfile");

                response.setReponse("");

                // listFiles applies the filter as a jcifs wildcard pattern such as "*.txt"; an
                // empty listing maps to -10.
                SmbFile[] liste = file.listFiles(sourceFilter);
                logger.info("len of liste : " + liste.length);

                if (liste.length > 0) {
                    int fileUploaded = 0;
                    for (SmbFile smbFile : liste) {
                        String flux = "";
                        logger.info("file is : '" + smbFile.getName() + "' size :  " + smbFile.getContentLength());
                        flux = MyUtil.getContent(smbFile);

                        if ((testActivisuComplet && MyUtil.testFluxActivisu(flux)) ||
                             (!testActivisuComplet)) {
                            // Each file gets its own copy of the fields, so one file's "filename"
                            // entry does not carry over to the next.
                            HashMap<String, String> tmpfields = new HashMap<String, String>(fields);
                            if (!tmpfields.containsKey("filename")) {
                                tmpfields.put("filename", smbFile.getName());
                            }

                            String retourUpload = MyUtil.uploadFlux(targetURL,
                                smbFile.getName(),
                                flux,
                                jSessionId,
                                logger,
                                tmpfields,
                                this.version);

                            // Replies build up in upload order, one per line, starting from the
                            // empty text set above.
                            response.setReponse(response.getReponse() + retourUpload + "\n");
                            fileUploaded++;

                            // suppression du fichier après envoi
                            if (deleteAfterUpload) {
                                logger.info("deleting :" + smbFile.getCanonicalPath());
                                // Deletion follows the upload call directly; the reply text is not
                                // examined first.
                                smbFile.delete();
                            }
                            logger.info("retour : '" + retourUpload + "'");
                        }
                    }

                    // -11 means files were listed but none passed the content test.
                    if (fileUploaded == 0) {
                        response.setErrCode(-11);
                        response.setErrLib("no files with content found");
                    }
                } else {
                    response.setErrCode(-10);
                    response.setErrLib("no files founded");
                }
            } catch (IOException e) {
                response.setErrCode(-24);
                response.setErrLib(e.getMessage());
                logger.warn(e.getMessage());
            }
        }

        return response;
    }

    /**
     * Both launchers below pass a fixed executable name to onStartApplication; the request
     * supplies only the folder and the arguments.
     */
    @Override
    public CommandeResponse onStartActivisu(String requete) {
        return onStartApplication("IVS.exe", requete);
    }


   @Override
    public CommandeResponse onStartMeyefit(String requete) {
        return onStartApplication("pdm.exe", requete);
    }

    /**
     * Reads "path=" and repeated "args[]=" lines, keeping the arguments in request order:
     * "args[]=-a" then "args[]=x.dat" gives ["-a", "x.dat"]. The last path line wins, and the
     * process is started without waiting for it.
     */
    @Override
    public CommandeResponse onStartApplication(String cmd, String requete) {
        String path = "";
        List<String> args = new ArrayList<>();
        String clef, val;

        if (!requete.isEmpty()) {
            String[] lignes = requete.split("\n");

            for (String ligne : lignes) { // Key Value par ligne
                int pos = ligne.indexOf("=");
                if (pos > 0) {
                    clef = ligne.substring(0, pos).trim();
                    val = ligne.substring(pos + 1);
                    if ("path".equals(clef)) {
                        path = val;
                    } else if ("args[]".equals(clef)) {
                        args.add(val);
                    }
                }
            }
        }

        return Platform.isWindows() ? onStartLocalProcessMSWindows(cmd, path, args, false) : onStartLocalProcess(cmd, path, args, false);
    }

    /**
     * Runs an external converter on one file. It writes data into inputDir under basePath and
     * starts the executable with the input and output paths as its two arguments. It then polls
     * outputDir for a result file with the same name and returns its bytes. The timeout argument
     * is in seconds.
     */
    @Override
    public FileResponse onStartFileProcessingApplication(String basePath, String exename, String inputDir, String outputDir, String filename, byte[] data, long timeout) {
        // conversion des secondes en ms
        timeout *= 1000L;

        // vérification des paramètres
        if (basePath == null || inputDir == null || outputDir == null || filename == null
                || data == null || data.length == 0) {
            // Codes: 50 for a missing argument or empty data, 100 for the executable, 110 for a
            // folder that cannot be written, 115 for old output that cannot be removed, 120 and
            // 130 for input write and output read failures, 4 for a timeout. A failed launch
            // passes the launcher's own code through.
            return new FileResponse(50, "Paramètres obligatoires manquants");
        }

        // Vérification de l'existence de l'exécutable
        File exeFile = new File(basePath, exename);
        // Covers both a missing file and one without execute permission; both use code 100.
        if (!exeFile.exists() || !exeFile.canExecute()) {
            return new FileResponse(100, "Le fichier " + exeFile.getAbsolutePath() + " n'existe pas");
        }

        // Vérification du répertoire d'entrée et création au besoin
        File sourceDir = new File(basePath, inputDir);
        // mkdirs creates missing parent folders too; its result is not needed, because the
        // existence and write checks right after decide.
        sourceDir.mkdirs();

        if (!sourceDir.exists() || !sourceDir.canWrite()) {
            return new FileResponse(110, "Le répertoire d'entrée " + sourceDir.getAbsolutePath() + " n'est pas accessible en écriture");
        }

        // Vérification du répertoire de sortie et création au besoin
        File destDir = new File(basePath, outputDir);
        destDir.mkdirs();

        if (!destDir.exists() || !destDir.canWrite()) {
            return new FileResponse(110, "Le répertoire de sortie " + destDir.getAbsolutePath() + " n'est pas accessible en écriture");
        }

        // Vérification de l'inexistence du fichier de sortie (s'il existe, on tente de le supprimer)
        File destFile = new File(destDir, filename);
        // An old output file is removed first, so the poll below cannot return a stale result.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                return new FileResponse(115, "Impossible de supprimer le fichier de sortie " + destFile.getAbsolutePath());
            }
        }

        // Écriture des données dans le répertoire d'entrée
        File sourceFile = new File(sourceDir, filename);
        OutputStream os = null;
        try {
            os = new FileOutputStream(sourceFile);
            IOUtils.write(data, os);
        } catch (IOException ioe) {
            logger.error("Erreur lors de l'écriture du fichier " + sourceFile.getAbsolutePath(), ioe);
            return new FileResponse(120, "Erreur lors de la création du fichier d'entrée " + sourceFile.getAbsolutePath());
        } finally {
            IOUtils.closeQuietly(os);
        }

        // Lancement de l'exécutable
        final CommandeResponse cr = Platform.isWindows() ? onStartLocalProcessMSWindows(exeFile.getName(),
                exeFile.getParent() + File.separator,
                Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()),
                false) : onStartLocalProcess(exeFile.getName(), exeFile.getParent() + File.separator,
                Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()), false);

        // A launch error ends the call here, before any waiting.
        if (cr.getErrCode() != 0) {
            return new FileResponse(cr.getErrCode(), cr.getErrLib());
        }

        // Attente du fichier de sortie
        long lastSize = -1;
        // Polls once per second and returns once two consecutive polls see the same size. Example:
        // sizes 0, 4096, 8192 and 8192 return on the fourth poll, about three seconds after the
        // file appeared. A timeout of 0 still makes one pass, because the time check follows the
        // loop body.
        final long startTime = System.currentTimeMillis();
        do {
            // Vérification de l'existence du fichier
            if (destFile.exists()) {
                // On récupère la taille du fichier, de manière répétée.
                // Si deux tailles sont identiques entre deux appels, alors on considère que la lecture est terminée.
                long size = destFile.length();
                if (lastSize == -1) {
                    lastSize = size;
                } else if (lastSize == size) {
                    // On peut lire le fichier de sortie et l'envoyer au client
                    InputStream is = null;
                    try {
                        is = new FileInputStream(destFile);
                        return new FileResponse(IOUtils.toByteArray(is));
                    } catch (IOException ioe) {
                        logger.error("Impossible de lire le contenu du fichier " + destFile.getAbsolutePath());
                        return new FileResponse(130, "Erreur lors de la lecture du fichier de destination " + destFile.getAbsolutePath());
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                } else {
                    // On met à jour la taille du fichier
                    lastSize = size;
                }
            }

            // Attente avant prochain cycle de vérification
            try {
                // An interrupt is ignored, and polling continues until the timeout.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // On ignore
            }
        } while ((System.currentTimeMillis() - startTime) < timeout);

        return new FileResponse(4, "Expiration du délai d'attente lors de la lecture de " + destFile.getAbsolutePath());
    }

    /**
     * Builds one Windows command line and starts it through createChildProcess. The path is put in
     * front only when it ends with "/" or "\"; otherwise cmd is run alone. Arguments are joined
     * with single spaces and no quoting, so an argument that contains a space reaches the child as
     * several arguments.
     */
    private CommandeResponse onStartLocalProcessMSWindows(String cmd, String path, List<String> args, boolean waitForProcessEnd) {
        // Both values must be non-empty; Spring's StringUtils.isEmpty treats null and "" alike.
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(cmd)) {
            return new CommandeResponse(-1, "erreur d'argument dans la fonction");
        }
        CommandeResponse response = new CommandeResponse();

        path = path.trim();
        if (path.endsWith("/") || path.endsWith("\\")) {
            cmd = path + cmd;
        }
        logger.info("in onStartLocalProcessMSWindows('" + cmd + "', '" + args + "')");
        List<String> commandList = new ArrayList<>();
        commandList.add(cmd);
        for (String string : args) {
            commandList.add(string);
        }
        String finaleCommande = "";
        for (String string : commandList) {
            finaleCommande += string + " ";
        }
        logger.debug("the command is : '" + finaleCommande + "'");
        logger.info("Starting");
        try {
            // Only a NullPointerException is caught here; CreateProcess failures come back inside
            // the response.
            response = createChildProcess(finaleCommande, waitForProcessEnd);
            logger.info("started");
        } catch (NullPointerException npe) {
            logger.warn("exception " + cmd + " - " + path, npe);
            response.setErrCode(-1);
            response.setErrLib("Erreur d'exécution");
        }
        return response;
    }


    /**
     * Unix counterpart with the same path rule, but the command and each argument are separate
     * ProcessBuilder entries, so spaces inside an argument are kept. The process is started and
     * left running, with its stderr merged into stdout.
     */
    private CommandeResponse onStartLocalProcess(String cmd, String path, List<String> args, boolean waitForProcessEnd) {
        CommandeResponse response = new CommandeResponse();
        response.setErrCode(0);

        if ((path == null) || (path.isEmpty())) {
            response.setErrCode(-1);
            response.setErrLib("erreur d'arguments dans la fonction");
        } else if ((cmd == null) || cmd.isEmpty()) {
            response.setErrCode(-1);
            response.setErrLib("erreur d'argument dans la fonction");
        }

        if (response.getErrCode() == 0) {
            path = path.trim();
            if (path.endsWith("/") || path.endsWith("\\")) {
                cmd = path + cmd;
            }
            logger.info("in onStartLocalProcess('" + cmd + "', '" + args + "')");
            List<String> commandList = new ArrayList<>();
            commandList.add(cmd);
            for (String string : args) {
                commandList.add(string);
            }

            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            logger.debug("the command is : " + commandList.toString());

            processBuilder.redirectErrorStream(true); // indiquer la redirection du flux d'erreur vers le flux de sortie.
            try {
                processBuilder.start();
                logger.info("started");
            } catch (IOException e) {
                logger.error("Exception", e);
                response.setErrCode(-1);
                response.setErrLib(e.getMessage());
            }
        }


        return response;
    }

    /**
     * Starts cmd as a Windows command line through CreateProcess in a new process group,
     * inheriting handles, the environment and the working directory of this process. On failure
     * the response carries GetLastError's code and the system message text. On success the handles
     * are closed, after waiting for the child to exit if waitForProcessEnd is set.
     */
    private CommandeResponse createChildProcess(String cmd, boolean waitForProcessEnd) {
        CommandeResponse response = new CommandeResponse();
        WinNT.HANDLEByReference childStdInRead  = new WinNT.HANDLEByReference();
        WinNT.HANDLEByReference childStdOutWrite = new WinNT.HANDLEByReference();

        WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
        // cb must hold the structure's size before the call, as the Windows API requires for
        // STARTUPINFO.
        startupInfo.cb = new WinDef.DWORD(startupInfo.size());
        // Set up members of the STARTUPINFO structure.
        // This structure specifies the STDIN and STDOUT handles for redirection.
        startupInfo.hStdError     = childStdOutWrite.getValue();
        startupInfo.hStdOutput    = childStdOutWrite.getValue();
        startupInfo.hStdInput     = childStdInRead.getValue();
        startupInfo.dwFlags      |= WinBase.STARTF_USESTDHANDLES;
        // Create the child process.

        WinDef.DWORD dwCreationFlags = new WinDef.DWORD(WinBase.CREATE_NEW_PROCESS_GROUP);

        boolean success = Kernel32.INSTANCE.CreateProcess(null,
                cmd, // command line
                null, // process security attributes
                null, // primary thread security attributes
                true, // handles are inherited
                dwCreationFlags, // creation flags
                null, // use parent's environment
                null, // use parent's current directory
                startupInfo, // STARTUPINFO pointer
                processInformation); // receives PROCESS_INFORMATION

        if (!success) {
            response.setErrCode(Kernel32.INSTANCE.GetLastError());
            PointerByReference buffer = new PointerByReference();

            // ask Windows for the String description of this error
            Kernel32.INSTANCE.FormatMessage(WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER,
                    null,
                    response.getErrCode(),
                    0,
                    buffer,
                    0,
                    null);
            // FORMAT_MESSAGE_ALLOCATE_BUFFER makes Windows allocate the message and store its
            // address in buffer, which is then read as a UTF-16 string.
            response.setErrLib(buffer.getValue().getWideString(0));
        } else {
            if (waitForProcessEnd) {
                logger.warn("Attente de la fin du process ...");
                Kernel32.INSTANCE.WaitForSingleObject(processInformation.hProcess, Kernel32.INFINITE);
            } else {
                logger.info("pas d'attente de fin du proces");
            }
            // Closing these handles releases only this process's references; the child keeps
            // running.
            Kernel32.INSTANCE.CloseHandle(processInformation.hProcess);
            Kernel32.INSTANCE.CloseHandle(processInformation.hThread);

        }

        return response;
    }


    /**
     * Returns the first print service whose name contains printerName, ignoring case, or null when
     * none does; e.g. "laser" matches "Office Laser 2". printerName must not be null.
     */
    public static PrintService findPrintService(String printerName) {
        printerName = printerName.toLowerCase();

        PrintService service = null;
        // Get array of all print services
        PrintService[] services = PrinterJob.lookupPrintServices();

        // Retrieve a print service from the array
        for (int index = 0; service == null && index < services.length; index++)   {
            if (services[index].getName().toLowerCase().indexOf(printerName) >= 0) {
                service = services[index];
            }
        }

        return service;
    }


    /**
     * Exchanges files with an external program through two folders. It writes fileContent into
     * inputDir, then polls every five seconds, with no time limit, for a file of the same name in
     * outputDir. It parses that file's measurement lines into the response and then deletes it.
     * The calling thread is renamed to the request's threadName, so nidekAbort can find and
     * interrupt it.
     */
    @Override
    public NidekResponse onNidekRequest(HttpServletRequest request) {

        String fileName = request.getParameter("fileName");
        String inputDir = request.getParameter("inputDir");
        String outputDir = request.getParameter("outputDir");
        String fileContent = request.getParameter("fileContent");
        String name = request.getParameter("threadName");
        FileOutputStream fos;
        NidekResponse response = new NidekResponse();
        Thread.currentThread().setName(name);

        try {
            // Rejects names that resolve outside inputDir, such as "../x.txt", by comparing
            // canonical paths; the response is then returned empty.
            if (!new File(inputDir, fileName).getCanonicalPath().startsWith(new File(inputDir).getCanonicalPath() + File.separator)) {
                logger.error("Nom de fichier hors du dossier d'échange : " + fileName);
                return response;
            }

            fos = new FileOutputStream(inputDir + File.separator + fileName);

            // Each space-separated token is written on its own line with the platform line
            // separator, so "SPH=-1.25 CYL=-0.50" becomes two lines.
            final String[] tab = fileContent.split(" ");
            for(String s : tab) {
                fos.write(s.getBytes());
                fos.write(System.getProperty("line.separator").getBytes());
            }

            fos.close();
            File f = new File(outputDir + File.separator + fileName);

            while(true) {
                if(f.exists()) {
                    logger.info("response file found...");

                    Scanner sc = new Scanner(f);
                    String line;

                    while(sc.hasNextLine()) {
                        line = sc.nextLine();
                        // Lines are matched by prefix and the "KEY=" text is removed, so "AX=90"
                        // sets the axis to "90"; unknown lines are ignored.
                        if(line.startsWith("SPH")) {
                            line = line.replace("SPH=", "");
                            response.setSph(line);

                        } else if(line.startsWith("CYL")) {
                            line = line.replace("CYL=", "");
                            response.setCyl(line);

                        } else if(line.startsWith("AX")) {
                            line = line.replace("AX=", "");
                            response.setAxe(line);

                        } else if(line.startsWith("ADD")) {
                            line = line.replace("ADD=", "");
                            response.setAdd(line);

                        } else if(line.startsWith("PRVM")) {
                            line = line.replace("PRVM=", "");
                            response.setPrvm(line);

                        } else if(line.startsWith("PRVA")) {
                            line = line.replace("PRVA=", "");
                            response.setPrva(line);

                        } else if(line.startsWith("IPD")) {
                            line = line.replace("IPD=", "");
                            response.setIpd(line);

                        } else if(line.startsWith("OCHT")) {
                            line = line.replace("OCHT=", "");
                            response.setOcht(line);

                        } else if(line.startsWith("SEGHT")) {
                            line = line.replace("SEGHT=", "");
                            response.setSeght(line);
                        }
                    }
                    sc.close();

                    // The result file is deleted after reading, so a later request with the same
                    // name cannot pick it up.
                    f.delete();
                    return response;
                }

                // An interrupt here ends the wait through the InterruptedException catch, which
                // returns the response still empty.
                Thread.sleep(5000);
            }

        } catch (final IOException e) {
            e.printStackTrace();

        } catch(final InterruptedException ie) {
            // interruption demandée par nidekAbort
        }

        return response;
    }

    /**
     * Interrupts every live thread whose name equals the request's threadName; the parameter must
     * be present.
     */
    @Override
    public void nidekAbort(HttpServletRequest request) {
        final String name = request.getParameter("threadName");

        for(final Thread t : Thread.getAllStackTraces().keySet()) {
            if(name.equals(t.getName())) {
                t.interrupt();
            }
        }
    }

    /**
     * Creates both exchange folders, including missing parents, when they do not exist yet.
     */
    @Override
    public void checkNidekDir(HttpServletRequest request) {
        String inputDir = request.getParameter("inputDir");
        String outputDir = request.getParameter("outputDir");

        File f = new File(inputDir);

        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(outputDir);

        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Reads a data file from a card over NFC through the configured reader. It waits for a card,
     * selects the card application by its AID, reads the file in chunks, and returns the bytes
     * decoded as UTF-8. Codes: 100 reader not configured, 200 reader absent, 300 no card in time,
     * 400 selection rejected, 1000 any exception.
     */
    @Override
    public BaseResponse<String> svNfcRead() {
        MyEasyLocalServiceConfiguration config = MyEasyLocalServiceConfiguration.getInstance();
        if (StringUtils.isEmpty(config.getSvNfcReader())) {
            return new BaseResponse<>(100, "Le lecteur NFC à utiliser n'est pas configuré dans les paramétrages<br>de " + MyEasyLocalService.APPLICATION_NAME);
        }

        CardTerminal terminal = SmartCardHelper.getTerminal(config.getSvNfcReader());
        if (terminal == null) {
            return new BaseResponse<>(200, "Le lecteur NFC « " + config.getSvNfcReader() + " » n'est pas disponible.<br>" +
                                            "Vérifier les branchements puis arrêter et redémarrer " + MyEasyLocalService.APPLICATION_NAME);
        }

        Card card = null;
        try {
            // The configured timeout is in seconds, and waitForCardPresent takes milliseconds.
            if (!terminal.waitForCardPresent(config.getSvNfcTimeout() * 1000)) {
                return new BaseResponse<>(300, "Aucune carte détectée dans un délai de " + config.getSvNfcTimeout()
                        + "s, relancer l'opération ou modifier<br>le délai d'attente dans les paramétrages de " + MyEasyLocalService.APPLICATION_NAME);
            }
            // "*" lets the terminal choose any available protocol; exclusive access keeps other
            // applications off the card until endExclusive in the finally block.
            card = terminal.connect("*");
            card.beginExclusive();

            CardChannel channel = card.getBasicChannel();

            // SELECTION DE L'APPLICATION CARTE VITALE
            CommandAPDU cmdAPDU = null;
            ResponseAPDU answer = null;
            // SELECT by name with P1 04, and P2 0C asks for no response data. This answer is
            // replaced by the next command's, so only the second SELECT's status is tested below.
            byte[] aid = new byte[]{(byte) 0xd2, (byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x02,
                (byte) 0x41, (byte) 0x50, (byte) 0x43, (byte) 0x56};
            // CLA 00
            // INS A4
            // P1 04
            // P2 0C
            cmdAPDU = new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, aid);
            answer = channel.transmit(cmdAPDU);

            // SELECT (P1 = 02)
            cmdAPDU = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, 0xEF);
            // With javax.smartcardio's five-int constructor, the last value is the expected
            // response length Ne, so this SELECT carries no data field.
            answer = channel.transmit(cmdAPDU);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // On test si la sélection a fonctionné
            if (answer.getSW1() == 0x90) {
                // READ BINARY
                int p1 = 0x00;
                int p2 = 0x00;
                // The first read asks for the maximum; when fewer bytes remain, the card's 6C
                // answer below supplies the exact length.
                int bytesToRead = APCV_NFC_MAX_READ_SIZE;
                int readOffset = 0;

                boolean lastRead = false;

                do {
                    // READ BINARY takes the byte offset split over P1 (high byte) and P2 (low
                    // byte): after 255 bytes, P1 is 0x00 and P2 is 0xFF; after 510 bytes, P1 is
                    // 0x01 and P2 is 0xFE.
                    cmdAPDU = new CommandAPDU(0x00, 0xB0, p1, p2, bytesToRead);
                    answer = channel.transmit(cmdAPDU);

                    int sw1 = answer.getSW1();
                    // Only SW1 is tested, so any 0x90xx status counts as success.
                    if (sw1 == 0x90) {
                        byte[] data = answer.getData();
                        bos.write(data, 0, data.length);
                        readOffset += data.length;
                        if (!lastRead) {
                            // Offset
                            p1 = (readOffset >> 8) & 0xFF;
                            // continue in a do-while(true) goes to the always-true condition, so
                            // the next chunk is read from the new offset.
                            p2 = readOffset & 0xFF;
                            continue;
                        }
                    } else if (sw1 == 0x6C) {
                        // S'il reste des données à lire, la variable bytesToRead vaut 00 et SW1 vaut 6CH
                        //  le nombre à retourner se trouve dans le champ SW2
                        bytesToRead = answer.getSW2();
                        // After a 6C status, the same offset is read once more with the length
                        // from SW2, flagged as the final read; the next success then falls through
                        // to the return. A 6C with SW2 of 0, or any other status, ends reading
                        // with the data gathered so far.
                        if (bytesToRead != 0) {
                            lastRead = true;
                            continue;
                        }
                    }

                    // Fin de lecture : dernière lecture effectuée, plus rien à lire ou le tag a quitté le champ RF
                    return new BaseResponse<>(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                } while (true);
            }
            // SW1 is shown as a decimal number, e.g. 0x6A appears as 106.
            return new BaseResponse<>(400, "La carte a renvoyé une réponse invalide :<br>" + answer.getSW1());
        } catch (Exception e) {
            logger.error("Erreur lors de la lecture de l'ApCV via NFC", e);
            return new BaseResponse<>(1000, "Une erreur inconnue est survenue lors de la lecture, les détails sont<br>"
                                            + " disponibles dans les journaux de " + MyEasyLocalService.APPLICATION_NAME);
        } finally {
            if (card != null) {
                try {
                    // disconnect(false) leaves the card without a reset; cleanup failures are
                    // ignored so they cannot replace the response already chosen.
                    card.endExclusive();
                    card.disconnect(false);
                } catch (Exception e) {
                    // On ignore
                }
            }
        }
    }

    /**
     * Forwards a request to targetUrl with the given headers and method and returns the response
     * body bytes. Statuses of 400 and above come back with the HTTP status as the code and the
     * error body as text. Local failures use negative codes so they cannot be confused with HTTP
     * statuses: -405 for an unsupported method, -400 for a bad URL, -500 for I/O errors.
     */
    @Override
    public BaseResponse<byte[]> corsProxy(final HttpMethod method, final String targetUrl, final Map<String, String> headers, final byte[] payload) {
        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl).openConnection();

            for (final Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            try {
                conn.setRequestMethod(method.toString());
            } catch (ProtocolException pe) {
                return new BaseResponse<>(-405, "La méthode " + method + " n'est pas prise en charge");
            }

            // Only POST sends the payload; other methods ignore it.
            if (method == HttpMethod.POST) {
                conn.setDoOutput(true);

                OutputStream os = null;
                try {
                    os = conn.getOutputStream();
                    os.write(payload);
                } catch (IOException ioe) {
                    logger.error("Erreur lors de l'envoi des données vers " + targetUrl, ioe);
                    return new BaseResponse<>(-500, "Erreur lors de l'envoi des données");
                } finally {
                    IOUtils.closeQuietly(os);
                }
            }

            // A missing error stream yields empty text, so the status code alone tells the caller
            // what happened.
            if (conn.getResponseCode() >= 400) {
                return new BaseResponse<>(conn.getResponseCode(), conn.getErrorStream() == null ? "" : IOUtils.toString(conn.getErrorStream()));
            } else {
                return new BaseResponse<>(IOUtils.toByteArray(conn.getInputStream()));
            }
        } catch (MalformedURLException e) {
            logger.error("Impossible d'effectuer une requête proxy vers " + targetUrl, e);
            return new BaseResponse<>(-400, "URL " + targetUrl + " invalide");
        } catch (IOException e) {
            logger.error("Erreur lors de la communication avec le serveur", e);
            return new BaseResponse<>(-500, "Erreur lors de l'envoi des données");
        }
    }

    /**
     * Sends a signature request with a prompt of at most 100 characters to the connected reader
     * and waits up to ten seconds for the result, which onSignature delivers. Codes: 100 no
     * reader, 200 a request already pending, 300 interrupted, 400 no answer in time, 600
     * cancelled, 700 any other status; OK returns the signature bytes.
     */
    @Override
    public BaseResponse<byte[]> onKLSign(String prompt) {
        // On s'assure que le prompt n'est pas null
        if (prompt == null) {
            // A null prompt is sent as empty text. A 150-character prompt becomes its first 99
            // characters plus an ellipsis, exactly 100; a prompt of exactly 100 characters is
            // kept.
            prompt = "";
        } else if (prompt.length() > 100) {
            // Raccourci le prompt s'il excède 100 caractères
            prompt = prompt.substring(0, 99) + '\u2026';
        }

        KLSignEventSocket currentSocket;
        synchronized (KLSignEventSocket.class) {
            currentSocket = KLSignEventSocket.getCurrentSocket();
            if (currentSocket == null) {
                // Plus de lecteur KL Sign connecté
                return new BaseResponse<>(100, "Le lecteur Kap&Link n'est pas connecté");
            } else if (currentSocket.isWaitingForSignature()) {
                // Le lecteur est actuellement en attente d'une signature
                return new BaseResponse<>(200, "Une demande de signature est déjà en cours");
            }
        }

        // Both results are cleared before the request goes out, so a status left from an earlier
        // request is not taken as this one's answer.
        lastKLSignStatus = null;
        lastKLSignSignature = null;

        // On envoie la requête de signature au lecteur
        currentSocket.requestSignature(prompt);

        // onSignature writes the two fields and notifies under this same monitor; the wait
        // releases the monitor, so the callback can enter while this thread waits.
        synchronized (klSignMonitor) {
            try {
                klSignMonitor.wait(10_000L);
            } catch (InterruptedException e) {
                // Procédure interrompue
                return new BaseResponse<>(300, "L'attente a été interrompue");
            }

            // The ten-second limit is detected by the status still being null, not by measuring
            // elapsed time.
            if (lastKLSignStatus == null) {
                return new BaseResponse<>(400, "Expiration du délai d'attente, veuillez annuler la procédure sur le Kap&Link");
            }

            BaseResponse response;
            switch (lastKLSignStatus) {
                case CANCEL:
                    response = new BaseResponse<>(600, "La demande de signature a été annulée");
                    break;

                case OK:
                    return new BaseResponse<>(lastKLSignSignature);

                default:
                    response =  new BaseResponse<>(700, "Une erreur technique est survenue, plus d'informations peuvent être disponibles dans les fichiers journaux de " + MyEasyLocalService.APPLICATION_NAME);
            }

            return response;
        }
    }

    /**
     * Listener callback registered in the constructor: stores the status and the signature under
     * the monitor and wakes one thread waiting in onKLSign.
     */
    @Override
    public void onSignature(KLSignEventSocket.SignatureStatus status, byte[] signature) {
        logger.info("Résultat de signature: " + status);
        synchronized (klSignMonitor) {
            lastKLSignStatus = status;
            lastKLSignSignature = signature;

            klSignMonitor.notify();
        }
    }

    /**
     * Updates the assistance program to the requested version; an installed version equal to it
     * returns code 0 at once. Otherwise the installer is downloaded to a temporary file and
     * checked for full size. It is then copied into place on Windows or installed by script on
     * macOS, where an exit code of 0 counts as success. Success sets code 0 and records the new
     * version in memory; every other outcome, including other systems, gives -1.
     */
    @Override
    public AssistanceResponse onUpdateAssistance(String version) {
        AssistanceResponse response = new AssistanceResponse();
        if (version.equals(this.assistanceVersion)) {
            logger.info("La version installée est identique à la version demandée : " + version + " = " + this.assistanceVersion);
            response.setErrCode(0);
            response.setErrLib("version installée : " + this.assistanceVersion + " = version demandée : " + version);
            return response;
        }

        boolean etat = false;
        boolean isDownload = false;

        // Fichier de destination dans le dossier temporaire
        File tempFile = MyUtil.getAssistanceTempFile();
        // macOS downloads a .dmg image and every other system a .exe.
        String fileToDownload = Platform.isMac() ? "anydesk-" + version + ".dmg"
                                                 : "assistance-" + version + ".exe";

        logger.info("Téléchargement du fichier " + fileToDownload);
        try {
            URL url = new URL(("https://update.vendor.example/downloads/") + fileToDownload);
            URLConnection urlConnection = url.openConnection();

            // The declared length is compared with the bytes written. A response without a
            // declared length reports -1, which never matches, so it counts as a failed download.
            final int originalSize = urlConnection.getContentLength();
            int totalSize = originalSize / 1024;
            final int bufferSize = 65536; // buffer case of VDN
            int downloadedSize = 0;
            try (InputStream in = urlConnection.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[bufferSize];
                int length;
                int downloaded = 0;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    downloadedSize += length;

                    downloaded += length / 1024;
                    int pourcent = totalSize > 0 ? downloaded * 100 / totalSize : 0;
                }

                if (originalSize != downloadedSize) {
                    response.setErrLib("Différence de taille entre le fichier original (" + originalSize + ") et celui écrit (" + downloadedSize + ")");
                    logger.error(response.getErrLib());
                }
                else {
                    logger.info("Fichier téléchargé avec succés: " + tempFile);
                    isDownload = true;
                }
            }
        } catch (MalformedURLException e) {
            response.setErrLib("MalformedURLException: " + e.getMessage());
            logger.error(response.getErrLib());
        } catch (IOException e) {
            response.setErrLib("IOException: " + e.getMessage());
            logger.error(response.getErrLib());
        }

        if (isDownload) {
            if (Platform.isWindows()) {
                // copier le fichier dans assistance.exe
                etat = copyAssistanceWindows(tempFile, MyUtil.getAssistanceDir(false), response);
                // The version file is only rewritten after a successful copy.
                if (etat) {
                    creerFileAssistanceVersion(version);
                }
            } else if (Platform.isMac()) {
                // installation
                etat = installAnyDeskMacOs(response, tempFile) == 0;
            }
        }

        if (etat) {
            response.setErrCode(0);
            this.assistanceVersion = version;
        } else {
            response.setErrCode(-1);
        }

        return response;
    }

    /**
     * Compare deux versions partie par partie : les parties numériques comme des nombres (1.9 < 1.10), les autres comme du texte.
     */
    private static int compareVersions(String version1, String version2) {
        // Missing parts count as "0", so "1.2" equals "1.2.0". Parts compare as long numbers only
        // when both are all digits, so "1.9" < "1.10". Otherwise they compare as strings, so
        // "2.rc" > "2.1" because 'r' sorts after '1'.
        String[] parties1 = version1.split("\\.");
        String[] parties2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parties1.length, parties2.length); i++) {
            String partie1 = i < parties1.length ? parties1[i] : "0";
            String partie2 = i < parties2.length ? parties2[i] : "0";
            int comparaison = partie1.matches("\\d+") && partie2.matches("\\d+") ? Long.compare(Long.parseLong(partie1), Long.parseLong(partie2)) : partie1.compareTo(partie2);
            if (comparaison != 0) {
                return comparaison;
            }
        }
        return 0;
    }

    /**
     * Copies the downloaded file over assistance.exe in assistanceDir and removes the temporary
     * file only after the copy succeeded; on failure the I/O message goes into the response when
     * one is given.
     */
    private boolean copyAssistanceWindows(File tempFile, String assistanceDir, AssistanceResponse response) {
        File assistanceFile = new File(assistanceDir, "assistance.exe");
        boolean copySuccessful = false;
        String errorMessage = null;

        try {
            // Remplacer directement le fichier en utilisant copyFile
            FileUtils.copyFile(tempFile, assistanceFile);
            copySuccessful = true;

            logger.info("Fichier copié avec succès vers " + assistanceFile);

            // Supprimer immédiatement le fichier dans le dossier temporaire
            FileUtils.deleteQuietly(tempFile);
        } catch (IOException e) {
            errorMessage = e.getMessage();
            if (response != null) {
                response.setErrLib(errorMessage);
            }
            logger.error(errorMessage);
        }
        return copySuccessful;
    }

    /**
     * Replaces the version file from MyUtil.fileAssistanceVersion with the version text alone,
     * without a line break; a write failure is only logged.
     */
    private void creerFileAssistanceVersion(String version) {
        // Récupérer le fichier de version de l'assistance
        File tempFile = MyUtil.fileAssistanceVersion();

        // Supprimer complétement le fichier
        FileUtils.deleteQuietly(tempFile);

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile, false))) {
            bw.write(version);
        } catch (IOException e) {
            logger.error("Erreur lors de l'écriture : " + e.getMessage());
        }
    }

    /**
     * Runs the install script with bash and the image path, logs its output, and returns its exit
     * code; any exception gives -1 and a message in the response.
     */
    private int installAnyDeskMacOs(AssistanceResponse response, File tempFile) {
        int exitCode = -1;
        try {
            logger.info("Exécution du script " + SUDO_ANYDESK + " " + tempFile.getAbsolutePath());

            ProcessBuilder processBuilder = new ProcessBuilder(
                    "bash",
                    SUDO_ANYDESK,
                    tempFile.getAbsolutePath()
            );

            Process process = processBuilder.start();

            // stdout is read to its end before stderr, and waitFor is only reached after both are
            // exhausted.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }

            // Capturer les éventuelles erreurs
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errorLine;
            while ((errorLine = errorReader.readLine()) != null) {
                logger.info(errorLine);
            }

            exitCode = process.waitFor();
            logger.info("Le script s'est terminé avec le code de sortie : " + exitCode);

            return exitCode;

        } catch (Exception e) {
            response.setErrLib("Échec de l'installation de l'assistance");
            logger.error(response.getErrLib());
            logger.error(e.getMessage());
        }
        return exitCode;
    }

    /**
     * Reads one scan from the serial QR reader whose port description matches the configured text.
     * It opens the port and reads in one-second blocking attempts until bytes arrive or the NFC
     * timeout setting, in seconds, runs out. Codes: 100 port not configured or not found, 300
     * nothing read in time, 200 an exception's message, 400 a port that would not open.
     */
    @Override
    public BaseResponse<String> svLireQRCodePortCom() {
        MyEasyLocalServiceConfiguration config = MyEasyLocalServiceConfiguration.getInstance();
        if (StringUtils.isEmpty(config.getSvPortCom())) {
            return new BaseResponse<>(100, "Le lecteur QR Code USB COM à utiliser n'est pas configuré dans les paramétrages<br>de " + MyEasyLocalService.APPLICATION_NAME);
        }
        SerialPort serialPort = null;
        // Every port is checked, so when several share the description the last one found is used.
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (port.getPortDescription().equals(config.getSvPortCom())) {
                serialPort = port;
            }
        }
        if (serialPort == null) {
            return new BaseResponse<>(100, "Le lecteur QR Code USB COM « " + config.getSvPortCom() + " » n'est pas disponible.<br>" +
                                            "Vérifier les branchements arrêter et redémarrer " + MyEasyLocalService.APPLICATION_NAME);
        }
        if (serialPort.openPort()) {
            // In blocking read mode, readBytes waits up to 1000 ms for the requested bytes and
            // returns how many it got, possibly 0.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1000, 0);
            int numRead = 0;
            byte[] readBuffer = new byte[5000];
            long debutAttente = System.currentTimeMillis();
            long tempsAttente = 0;
            try {
                // Elapsed time is measured before each read, so a 30-second setting allows about
                // 30 one-second attempts, and the last one may end just past the limit.
                while (numRead == 0 && tempsAttente < (config.getSvNfcTimeout() * 1000)) {
                    long suiteAttente = System.currentTimeMillis();
                    tempsAttente = suiteAttente - debutAttente;
                    numRead = serialPort.readBytes(readBuffer, readBuffer.length);
                }
                if (numRead != 0) {
                    // Only the bytes actually read are decoded, and trim removes surrounding
                    // whitespace such as a trailing CR or LF.
                    String chaineLu = new String(readBuffer, 0, numRead, StandardCharsets.UTF_8).trim();
                    return new BaseResponse<>(chaineLu);
                } else {
                    return new BaseResponse<>(300, "Aucun QR Code lu dans un délai de " + config.getSvNfcTimeout()
                            + "s, relancer l'opération ou modifier<br>le délai d'attente dans les paramétrages de " + MyEasyLocalService.APPLICATION_NAME);
                }
            } catch (Exception e) {
                return new BaseResponse<>(200, e.getMessage());
            } finally {
                // After a successful open, the buffers are flushed and the port closed on every
                // path, so the next read starts clean.
                serialPort.flushIOBuffers();
                serialPort.closePort();
            }
        } else {
            return new BaseResponse<>(400, "L'ouverture du port com n'a pas abouti ");
        }
    }

    /**
     * Starts the restart script on Windows only; the return value is null on every platform.
     */
    @Override
    public BaseResponse<String> onRestart() {
        if (Platform.isWindows()) {
            restartWithPowerShell();
        }
        return null;
    }

    /**
     * Removes older restart scripts through MyUtil.deleteOldScript and makes sure
     * "mels_restart1.ps1" exists in the configuration folder. It then runs the script with the
     * PowerShell command from MyUtil.basePowerShell and waits for it to finish.
     */
    private static void restartWithPowerShell() {
        // Ajout de la suppression des anciens scripts
        int version = 1;
        String scriptPrefixe = "mels_restart";
        String scriptExtension = ".ps1";
        // The number in the script name acts as its version: raising it gives a new file name, so
        // a changed script body is written out instead of the existing file being reused.
        MyUtil.deleteOldScript(version, scriptPrefixe, scriptExtension);
        // Création d'un script powershell de redémarrage de MELS
        String scriptName = scriptPrefixe + version + scriptExtension;
        if (!creationScriptRestartIfNotExist(scriptName)) {
            return;
        }

        // Lancement du script powershell
        try {
            // Lancement du script pour redemarrage de MELS
            Process powerShellProcess = Runtime.getRuntime().exec(MyUtil.basePowerShell(scriptName).toString());
            // The child's stdin is closed at once, so a script host that reads standard input gets
            // end of input instead of waiting.
            powerShellProcess.getOutputStream().close();
            powerShellProcess.waitFor();
        } catch (IOException e) {
            logger.error("Erreur lors du redémarrage de " +  MyEasyLocalService.APPLICATION_SHORT_NAME + " powershell : ", e);
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true when the script file already exists or was newly written, and false when
     * creating or writing it failed; an existing file is never compared or refreshed.
     */
    private static boolean creationScriptRestartIfNotExist(String fileName) {
        File scriptFile = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
        // Si le fichier existe, on ne le remplace pas
        if (scriptFile.exists()) {
            return true;
        }

        try {
            if (!scriptFile.createNewFile()) {
                logger.warn("Erreur Création du fichier " + fileName);
                return false;
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile))) {
                // The script stops every running process with the service's name, waits two
                // seconds, and starts the service executable from its fixed install path if no
                // process with that name is running.
                MyUtil.writeLines(bw, new String[]{
                    "# Script : Arreter_MyEasyLocalService.ps1",
                    "$processName = \"MyEasyLocalService\"",
                    "",
                    "# Vérifier si le processus est en cours d'exécution",
                    " $process = Get-Process -Name $processName -ErrorAction SilentlyContinue",
                    "",
                    "if ($process) {",
                    "    try {",
                    "        # Forcer l'arrêt du processus",
                    "        $process | Stop-Process -Force",
                    "        Write-Host \"$processName a été arrêté (PID: $($process.Id)).\" -ForegroundColor Green",
                    "    } catch {",
                    "        Write-Host \"Erreur lors de l'arrêt de $processName : $_\" -ForegroundColor Red",
                    "    }",
                    "} else {",
                    "    Write-Host \"$processName n'est pas en cours d'exécution.\" -ForegroundColor Yellow",
                    "}",
                    "",
                    "Start-Sleep -Seconds 2",
                    "",
                    "# Redemmarage MELS",
                    "$executablePath = \"C:\\Program Files (x86)\\MyEasyLocalService\\bin\\MyEasyLocalService.exe\"",
                    "",
                    "# Vérifier si le processus est déjà en cours d'exécution",
                    "$process = Get-Process -Name $processName -ErrorAction SilentlyContinue",
                    "if (-not $process) {",
                    "    try {",
                    "        Start-Process -FilePath $executablePath -ErrorAction Stop",
                    "        Write-Host \"$processName a été démarré avec succès.\" -ForegroundColor Green",
                    "    } catch {",
                    "        Write-Host \"Erreur lors du démarrage de $processName : $_\" -ForegroundColor Red",
                    "    }",
                    "} else {",
                    "    Write-Host \"$processName est déjà en cours d'exécution (PID: $($process.Id)).\"",
                    "}"
                });
                // si besoin de contourner la politique d'exécution
                MyUtil.changeExecutionPolicy();
                // MyUtil.changeExecutionPolicy is only called when the script was newly written.
                return true;

            }
        } catch (IOException e) {
            logger.warn("IOException", e);
            return false;
        }
    }

}
