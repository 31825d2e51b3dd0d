/*
 * Carries out the actions of a local service: each on* method does one job on this machine, such
 * as printing, listing printers, reading cards or an NFC card, capturing pad signatures, copying
 * files between local, SMB and HTTP locations, launching programs, updating the application or
 * proxying HTTP calls, and reports the outcome in a response object with an error code and
 * message. Platform checks choose Windows paths (JNA CreateProcess, Java print services) or Unix
 * commands. Shared state is small: lazily built helpers plus the KLSign fields, where onKLSign
 * waits on klSignMonitor until onSignature, registered in the constructor, stores a result and
 * notifies.
 */
package com.sollanor;

import com.areasante.areapec.connect.servlets.AreaFsePecConnectServlet;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.nio.charset.Charset;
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
import javax.smartcardio.TerminalFactory;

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
 * Also acts as the KLSign event listener, so one instance both sends signature requests and
 * receives their results.
 */
public class MyActionImpl implements MyAction, KLSignEventSocket.KLSignEventListener {
    private static final Logger logger = Logger.getLogger(MyActionImpl.class);
    private static final Pattern FILENAME_PATTERN = Pattern.compile(".*?(\\w+\\.pdf).*", Pattern.CASE_INSENSITIVE);

    private String version;
    private MyTrayIcon myTrayIcon;
    private ApiVitale vitale;
    /**
     * Built eagerly with the object, unlike vitale, which apiVitale() creates on first use.
     */
    private ApiBeid apiBeid = new ApiBeid();
    /**
     * Created on the first onAreaPecConnect call and reused for every later request.
     */
    private AreaFsePecConnectServlet areaFsePecConnect = null;

    /**
     * Largest number of bytes asked for in one READ BINARY command; 255 is the most a short APDU
     * length byte can request.
     */
    private static final int APCV_NFC_MAX_READ_SIZE = 255;

    /**
     * Lock and wait/notify target for the two fields below, which onSignature writes and onKLSign
     * reads.
     */
    private final Object klSignMonitor = new Object();
    private KLSignEventSocket.SignatureStatus lastKLSignStatus;
    private byte[] lastKLSignSignature;

    /**
     * Logs the JVM settings, links the tray icon back to this object and registers this object as
     * the KLSign listener.
     */
    public MyActionImpl(MyTrayIcon myTrayIcon, String version) throws IOException {
        logger.info("sun.arch.data.model=" + System.getProperty("sun.arch.data.model"));
        logger.info("java.vm.version=" + System.getProperty("java.vm.version"));
        logger.info("java.class.path=" + System.getProperty("java.class.path"));
        logger.info("user.home=" + System.getProperty("user.home"));
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        StringBuilder sb = new StringBuilder(32);
        // Joins the JVM input arguments with single spaces; the capacity of 32 is only an initial
        // size and grows as needed.
        for (String arg : bean.getInputArguments()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(arg);
        }
        logger.info("Arguments de la JVM\u00a0: " + sb.toString());

        this.myTrayIcon = myTrayIcon;
        // Gives the tray icon a back reference so its menu can call into this object.
        myTrayIcon.setMyAction(this);

        this.version = version;

        // The listener is set through a static method, so the most recently built MyActionImpl is
        // the one whose onSignature receives KLSign results.
        KLSignEventSocket.setEventListener(this);
    }

    @Override
    public ReadyResponse onReady() {
        ReadyResponse result = new ReadyResponse();
        result.setHostName(HostNameUtil.getHostName());
        result.setVersion(version);
        result.setInfogerance(MyEasyLocalServiceConfiguration.getInstance().isInfogerance());

        OsInformation osInformation = HostNameUtil.getOsInformation();
        result.setOsName(osInformation.getShortName());
        result.setOsVersion(osInformation.getOsVersion());

        return result;
    }

    @Override
    public ConfigResponse onConfig() {
        logger.info("onConfig : user.name=" + System.getProperty("user.name"));

        String hostName = HostNameUtil.getHostName();
        String config = hostName + "\n";

        if(Platform.isWindows()){
            PrintingService printingService = new PrintingService();
            config += printingService.getDefaultPrinterName()+"\n";

            List<Printer> printers = printingService.listPrinters();
            for (Printer printer : printers) {
                logger.info("imprimante : "+printer.getName());
                for (String media : printer.getMedias()) {
                    logger.info("  media : "+media);
                }
                // Printer.getMediasString formats the media list for the "name:medias" line.
                config += printer.getName()+":"+ Printer.getMediasString(printer)+"\n";
            }
        }else{
            // defaultPrinterName keeps its placeholder when lpstat fails or its first line holds
            // no colon.
            String allline = "";
            String defaultPrinterName = "(indéterminé)";
            List<String> printers = new ArrayList<>();

            try {
                String command;
                BufferedReader stdin, stderr;
                String line;

                command  = "lpstat -s  ";

                logger.info("Execution de '"+command+"' :");
                // Splitting on single spaces drops the trailing empty strings, so the command runs
                // as just "lpstat" and "-s".
                Process child = Runtime.getRuntime().exec(command.split(" "));

                stdin = new BufferedReader(new InputStreamReader(child.getInputStream(),"UTF8"));
                allline = "";
                while ((line = stdin.readLine()) != null) {
                    allline += new String(line.getBytes())+"\n";
                }
                stdin.close();
                logger.info("stdin :\n"+allline);
                // First line holds the default printer, the following ones the printer devices
                String []retourTab = allline.split("\n");
                String imprtmp;
                int i=0;
                for (String item : retourTab) {
                    imprtmp = item;
                    if(i==0){
                        // Keeps the text after the first colon, e.g. "system default destination:
                        // Office" gives "Office".
                        int index = imprtmp.indexOf(":");
                        if(index > 0){
                            imprtmp = imprtmp.substring(index+1).trim();
                            logger.info("Imprimante par défaut :"+imprtmp);
                            defaultPrinterName = imprtmp;
                        }
                    }else{
                        int index = imprtmp.indexOf(":");
                        if(index > 0){
                            logger.info("printer.substring(0, index).trim(): printer="+imprtmp+"| index="+index);
                            imprtmp = imprtmp.substring(0, index).trim();
                            index = imprtmp.lastIndexOf(" ");
                            if(index > 0){
                                imprtmp = imprtmp.substring(index).trim();
                                logger.info("imprimante:"+imprtmp);
                                printers.add(imprtmp);
                            }
                        }
                    }
                    i++;
                }

                // stderr is read only after stdout reaches end of stream, and is used for logging
                // only.
                stderr = new BufferedReader(new InputStreamReader(child.getErrorStream(),"UTF8"));
                allline = "";
                while ((line = stderr.readLine()) != null) {
                    allline += new String(line.getBytes())+"\n";
                }
                stderr.close();
                logger.info("stderr :\n"+allline);
            } catch (IOException e) {
                logger.warn("error", e);
            }

            // The default printer line is added even when lpstat failed, so the second line of
            // config always exists.
            config += defaultPrinterName+"\n";

            try {
                String allline1;
                int i;

                // i follows the position in printers so a corrected name can be written back with
                // set; set replaces an element without changing the list size, which the for-each
                // loop allows.
                i=-1;
                for(String printer : printers){
                    i++;
                    allline1 = getLpoptions(printer);

                    // No options returned: retry twice, dropping the last character of the name each time
                    if(allline1.isEmpty()){
                        String printer2;

                        // Each retry drops one trailing character, e.g. "Office_Laser" becomes
                        // "Office_Lase" then "Office_Las". The shortened name is stored in
                        // printers and written to the config line.
                        printer2 = printer.substring(0, printer.length()-1);
                        logger.warn("CORRECTION 1 'printer' : '"+printer+"' -> '"+printer2+"'");
                        printer = printer2;
                        allline1 = getLpoptions(printer);

                        if(allline1.isEmpty()){
                            printer2 = printer.substring(0, printer.length()-1);
                            logger.warn("CORRECTION 2 'printer' : '"+printer+"' -> '"+printer2+"'");
                            printer = printer2;
                            allline1 = getLpoptions(printer);
                        }
                        printers.set(i, printer);
                    }
                    String media = "";
                    // Only the first line containing "InputSlot" is used; its choices after the
                    // colon are split on spaces, a leading '*' (lpoptions' mark for the current
                    // choice) is removed, and the choices are joined with ';'. "InputSlot/Media
                    // Source: *Auto Tray1 Tray2" gives "Auto;Tray1;Tray2".
                    for(String ligne2 : allline1.split("\n")){
                        if(ligne2.contains("InputSlot")){
                            int index = ligne2.indexOf(":");
                            if(index > 0){
                                ligne2 = ligne2.substring(index+1).trim();
                                for(String media1 : ligne2.split(" ")){
                                    if(media1.startsWith("*")){
                                        media1 = media1.substring(1);
                                    }
                                    logger.info(media1);
                                    if(media.length() == 0 ){
                                        media = media1;
                                    }else{
                                        media += ";"+media1;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A printer with no InputSlot line still gets a line, with nothing after the
                    // colon.
                    config += printer+":"+media+"\n";
                }

            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }

        logger.info("\nconfig="+config.length()+" caractères\n"+config+"\n----");
        ConfigResponse result = new ConfigResponse();
        result.setConfig(config);
        return result;
    }

    @Override
    public BaseResponse<byte[]> onSignotecSign(boolean includeTimestamp, long timeout) {
        SigPad sigPad = new SigPad(includeTimestamp);
        try {
            // Object.wait needs the pad's monitor, and a notify from another thread also needs it,
            // so no notify can slip in between openPad and the start of the wait.
            synchronized (sigPad) {
                sigPad.openPad();
                if (sigPad.getCodeErreur() != 0) {
                    return new BaseResponse<byte[]>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
                }

                // wait(0) waits with no time limit; a negative timeout makes wait throw
                // IllegalArgumentException, which leaves the method after the finally block closes
                // the pad.
                sigPad.wait(timeout);
            }
        } catch (InterruptedException exception) {
            return new BaseResponse<byte[]>(-100, "L'attente de signature a été interrompue");
        } finally {
            // The finally block closes the pad on every path, including the early return after a
            // failed open.
            sigPad.close();
        }

        // The error code is checked again after waiting, so a code recorded on the pad during the
        // wait is reported before the missing-signature case.
        if (sigPad.getCodeErreur() != 0) {
            return new BaseResponse<byte[]>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
        } else if (sigPad.getSignature() == null) {
            // With no error and no signature, the wait ended by timeout, so -7 is returned.
            return new BaseResponse<byte[]>(-7, "Temps pour signer dépassé");
        }

        // ImageIO writes the signature image into an in-memory buffer, whose bytes become the
        // response payload.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(sigPad.getSignature(), "png", baos);

            return new BaseResponse<byte[]>(baos.toByteArray());
        } catch (IOException exception) {
            String message = "Erreur lors de la conversion de la signature au format PNG";
            logger.error(message, exception);
            return new BaseResponse<byte[]>(-6, message);
        }
    }

    @Override
    public BaseResponse<Boolean> onSignotecTestPad() {
        SigPad sigPad = new SigPad(false);
        try {
            boolean present = sigPad.isPadPresent();
            if (sigPad.getCodeErreur() != 0) {
                return new BaseResponse<Boolean>(sigPad.getCodeErreur(), sigPad.getMessageErreur());
            }

            return new BaseResponse<Boolean>(present);
        } catch (Exception exception) {
            return new BaseResponse<Boolean>(-100, "Erreur lors de la détection de la tablette\u00a0: " + exception.getMessage());
        } finally {
            IOUtils.closeQuietly(sigPad);
        }
    }

    @Override
    public BaseResponse<byte[]> onWacomSign(long timeout) {
        Wacom wacom = new Wacom();
        try {
            synchronized (wacom) {
                wacom.openPad();
                if (wacom.getCodeErreur() != 0) {
                    return new BaseResponse<byte[]>(wacom.getCodeErreur(), wacom.getMessageErreur());
                }

                wacom.wait(timeout);
            }
            // close is called inside the try, after the wait returns normally.
            wacom.close();
        } catch (InterruptedException exception) {
            return new BaseResponse<byte[]>(-100, "L'attente de signature a été interrompue");
        }

        if (wacom.getCodeErreur() != 0) {
            return new BaseResponse<byte[]>(wacom.getCodeErreur(), wacom.getMessageErreur());
        } else if (wacom.getSignature() == null) {
            return new BaseResponse<byte[]>(-7, "Temps pour signer dépassé");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(wacom.getSignature(), "png", baos);

            return new BaseResponse<byte[]>(baos.toByteArray());
        } catch (IOException exception) {
            String message = "Erreur lors de la conversion de la signature au format PNG";
            logger.error(message, exception);
            return new BaseResponse<byte[]>(-6, message);
        }
    }

    @Override
    public BaseResponse<Boolean> onWacomTestPad() {
        Wacom wacom = new Wacom();
        try {
            boolean present = wacom.isPadPresent();
            if (wacom.getCodeErreur() != 0) {
                return new BaseResponse<Boolean>(wacom.getCodeErreur(), wacom.getMessageErreur());
            }

            return new BaseResponse<Boolean>(present);
        } catch (Exception exception) {
            return new BaseResponse<Boolean>(-100, "Erreur lors de la détection de la tablette\u00a0: " + exception.getMessage());
        }
    }

    /**
     * Runs "lpoptions -E -p <printer> -l" and returns its stdout, which is empty when the printer
     * is unknown; onConfig relies on that to retry with a shortened name. stderr is only logged.
     * Each byte is cast to one char, so the output is decoded as ISO-8859-1.
     */
    private String getLpoptions(String printer) throws IOException {
        String command;
        InputStream stdin;
        String allline0 = "";
        String allline1 = "";
        int stdinChar;

        // The command is split on spaces, so the printer name is expected to contain none, as the
        // lpstat tokens parsed in onConfig do not.
        command  = "lpoptions -E -p "+printer+" -l  ";

        logger.info("Execution de '"+command+"' :");
        Process child = Runtime.getRuntime().exec(command.split(" "));

        stdin = child.getInputStream();
        while ((stdinChar = stdin.read()) != -1) {
            allline0 += (char) stdinChar;
            logger.debug(">I>"+stdinChar);
        }
        stdin.close();
        stdin = child.getErrorStream();
        while ((stdinChar = stdin.read()) != -1) {
            allline1 += (char) stdinChar;
            logger.debug(">E>"+stdinChar);
        }
        stdin.close();
        logger.info("stdin :\n"+allline0);
        logger.info("stderr :\n"+allline1);
        return allline0;
    }

    @Override
    public PrintResponse onPdfFilePrint(String pdfUrl, String printer, String media, String jSessionId, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions) {
        return print(pdfUrl, printer, media, jSessionId, true, useDocumentPageSize, density, orientation, swapDimensions);
    }

    @Override
    public PrintResponse onRawFilePrint(String pdfUrl, String printer, String media, String jSessionId) {
        return print(pdfUrl, printer, media, jSessionId, false, false, null, null, false);
    }

    /**
     * Downloads the document, then prints it: on Windows through PdfBoxPrintJob for PDFs or the
     * Java print service for raw data, elsewhere by piping the bytes to lp. Only a failed download
     * sets an error code; exceptions while printing are logged and the response keeps its
     * defaults.
     */
    public PrintResponse print(String pdfUrl, String printer, String media, String jSessionId, boolean pdfPrint, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions) {
        if(!pdfUrl.startsWith("file:")){
            pdfUrl += "&mode=inline";
        }

        PrintResponse result;
        result = new PrintResponse();

        logger.info("onPrint() pdfUrl=["+pdfUrl+"] printer=["+printer+"] media=["+media+"] jSessionId=["+jSessionId+"]");
        byte[] fileContent = null;

        try {
            URL url = new URL(pdfUrl);
            URLConnection urlConnection = url.openConnection();
            // The session cookie lets the server return the document for the caller's logged-in
            // session.
            if(jSessionId != null){
                urlConnection.setRequestProperty("Cookie", "JSESSIONID="+jSessionId);
            }
            fileContent = IOUtils.toByteArray(urlConnection.getInputStream());
            logger.info("Taille du fichier à imprimer: "+fileContent.length);
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        // fileContent stays null when the URL is malformed or the read fails, and that is the only
        // case reported as error -1.
        if (fileContent == null) {
            result.setErrCode(-1);
            result.setErrLib("Document à imprimer non téléchargé : " + pdfUrl);
            return result;
        }

        Process child;
        String command;

        logger.info("osName="+System.getProperty("os.name"));
        if(Platform.isWindows()){

            if (pdfPrint) {
                // Checks whether the first 8 bytes read "%PDF-1.2" or "%PDF-1.3" followed by CR or
                // LF and logs a warning; this only logs and does not change how the file is
                // printed. The length test keeps the byte ranges 0..8 and 8..9 in bounds.
                if (fileContent.length > 10) {
                    String pdfentete = new String(fileContent, 0, 8);
                    String pdfSeparateur = new String(fileContent, 8, 1);
                    boolean isSeparateur = pdfSeparateur.equals("\n") || pdfSeparateur.equals("\r");
                    if (isSeparateur) {
                        if (pdfentete.equalsIgnoreCase("%PDF-1.2")) {
                            logger.warn(" PDF 1.2 détecté");
                        } else if (pdfentete.equalsIgnoreCase("%PDF-1.3")) {
                            logger.warn(" PDF 1.3 détecté");
                        }
                    }
                    logger.info("version pdf : [" + pdfentete.substring(0, 8) + "]");
                }

                // filename stays null when the URL holds no "word.pdf" part; it is passed to the
                // print job as is.
                String filename = null;
                final Matcher m = FILENAME_PATTERN.matcher(pdfUrl);
                if (m.matches()) {
                    filename = m.group(1);
                }
                // On failure nothing is retried; the available print services are listed in the
                // log to help find a wrong printer or media name.
                try {
                    PdfBoxPrintJob.printJob(printer, media, fileContent, filename, useDocumentPageSize, density, orientation, swapDimensions);

                } catch (Exception exc) {
                    logger.warn("Erreur print as pdf '" + printer + "' '" + media + "'", exc);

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
                // Raw printing needs a name for findPrintService, so the system default printer is
                // used when none is given.
                if (printer == null || printer.isEmpty()) {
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

            // lp gets no file argument, so it reads the document from stdin. With no printer,
            // plain "lp" prints to the default destination and media is ignored. PDFs are forced
            // to A4 while raw data is sent with "-o raw".
            command = "lp";

            if (printer != null) {
                command += " -d " + printer;
                if (pdfPrint) {
                    command += " -o PageSize=A4";
                } else {
                    command += " -o raw ";
                }
                if(media != null){
                    // Spaces are removed because the command is split on spaces; "Tray 2" is sent
                    // as "InputSlot=Tray2".
                    media = media.replace(" ", "");
                    command +=  " -o InputSlot="+media;
                }
            }

            try {
                logger.info("Execution de '" + command + "' :");
                child = Runtime.getRuntime().exec(command.split(" "));

                // All bytes are written and stdin is closed before reading output, so lp sees end
                // of input and can finish.
                OutputStream stdout = child.getOutputStream();
                stdout.write(fileContent);
                stdout.close();

                String allline0 = "";
                InputStream in = child.getInputStream();
                int c;
                while ((c = in.read()) != -1) {
                    allline0 += (char) c;
                }
                in.close();
                logger.info("stdin :\n" + allline0);
                InputStream in1 = child.getErrorStream();
                int c1;
                String allline1 = "";
                while ((c1 = in1.read()) != -1) {
                    allline1 += (char) c1;
                }
                in1.close();
                logger.info("stderr :\n" + allline1);
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        logger.info("Après édition");
        return result;
    }

    /**
     * Prints the bytes unchanged to the first service whose name contains the given printer name;
     * AUTOSENSE lets the service detect the data format. If no service matches, printService is
     * null and the resulting exception reaches the catch in print.
     */
    private void printRawDocument(byte[] document, String printer, String media) throws PrintException, IOException {

        logger.info("rawPrint printer=" + printer + " media=" + media);
        PrintService printService = findPrintService(printer);

        logger.info("Printer online: " + printService);
        DocPrintJob job = printService.createPrintJob();
        InputStream is = new ByteArrayInputStream(document);
        Doc doc;
        DocFlavor flavor;

        flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        doc = new SimpleDoc(is, flavor, null);

        logger.info("avant printJob");
        job.print(doc, null);

        is.close();
        logger.info("après printJob");
    }

    @Override
    public LireCarteResponse onLireCarte() {
        String xml = apiVitale().lireCarte();
        LireCarteResponse result = new LireCarteResponse();
        result.setXml(xml);
        return result;
    }

    @Override
    public LireCarteBeidResponse onLireCarteBeid() {
        String xml = "";

        try {
            xml = apiBeid.lireCarte();
        } catch (InterruptedException e) {
            logger.error("InterruptedException", e);
        }
        LireCarteBeidResponse result = new LireCarteBeidResponse();
        result.setXml(xml);
        return result;
    }

    @Override
    public AssistanceResponse onAssistance() {
        AssistanceResponse result = new AssistanceResponse();

        String commandString;
        if(Platform.isWindows()){
            commandString = MyEasyLocalServiceConfiguration.getInstance().getAssistance();
            if(StringUtil.isEmpty(commandString)){
                commandString = "assistance.exe";
            }
        }else if(Platform.isMac()){
            commandString = "open -a /Applications/assistance.app";
        }else if(Platform.isLinux()){
            commandString = "command teamviewer";
        }else{
            result.setErrCode(-1);
            result.setErrLib("OS non supporté");
            return result;
        }

        try {
            String stdinString;
            int stdinChar;
            int stderrChar;
            logger.info("Avant lancement "+commandString);
            // Outside Windows the command is run with Runtime.exec and both streams are read to
            // end of stream, so the call returns only once the child closes its stdout and stderr.
            if( !Platform.isWindows() ){
                Process child = Runtime.getRuntime().exec(commandString.split(" "));
                logger.info("Après lancement "+commandString);
                InputStream stdinStream = child.getInputStream();
                stdinString = "";
                while ((stdinChar = stdinStream.read()) != -1) {
                    stdinString += (char) stdinChar;
                }
                stdinStream.close();
                logger.info("stdin :\n"+stdinString);

                InputStream stderrStream = child.getErrorStream();
                String stderrString = "";
                while ((stderrChar = stderrStream.read()) != -1) {
                    stderrString += (char) stderrChar;
                }
                stderrStream.close();
                logger.info("stderr :\n"+stderrString);
            }else{
                // On Windows the command line goes to CreateProcess without waiting for the child
                // to end.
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
    @Override
    public XmlResponse onAreaPecConnect(String requete) {
        if (areaFsePecConnect == null) {
            areaFsePecConnect = new AreaFsePecConnectServlet(null);
        }
        logger.info("AreaPecConnect decodedRequest=\n"+requete);
        XmlResponse xmlResponse = new XmlResponse();
        String xml = areaFsePecConnect.processRequest(requete, "UTF8");
        xmlResponse.setXml(xml);

        return xmlResponse;
    }

    /**
     * Wraps a ByteBuffer as an InputStream that reads from the buffer's current position and
     * advances it, so the stream consumes the buffer and a second stream over the same buffer
     * finds nothing left.
     */
    public static InputStream newInputStream(final ByteBuffer buf) {
        return new InputStream() {
            public synchronized int read() throws IOException {
                if (!buf.hasRemaining()) {
                    return -1;
                }
                // Masking with 0xFF returns 0 to 255, so a byte of 0xFF reads as 255 instead of
                // -1, which would mean end of stream.
                return buf.get() & 0xFF;
            }

            public synchronized int read(byte[] bytes, int off, int len) throws IOException {
                // When the buffer is exhausted this returns 0 instead of -1; the copy loops in
                // this class stop on a result that is not greater than 0, so they end there.
                len = Math.min(len, buf.remaining());
                buf.get(bytes, off, len);
                return len;
            }
        };
    }

    /**
     * Creates the ApiVitale on first use and returns the same instance afterwards.
     */
    private ApiVitale apiVitale(){
        if( this.vitale == null ){
            this.vitale = new ApiVitale(null, null);
        }
        return vitale;
    }

    @Override
    public UpdateResponse onUpdate(boolean isSilence, String askedByMeo) {
        myTrayIcon.showPopupMenu(false);
        UpdateResponse result = onUpdateExecute(isSilence, askedByMeo);
        myTrayIcon.showPopupMenu(true);
        return result;
    }

    /**
     * Picks the OS name and installer extension, reads the published version for that OS, lets
     * askedByMeo override it when newer, compares with the running version, downloads the
     * installer to a temporary file with progress in the tray, then launches it. The returned
     * UpdateResponse is always empty; outcomes are shown as tray notifications.
     */
    private UpdateResponse onUpdateExecute(boolean isSilence, String askedByMeo) {
        UpdateResponse result = new UpdateResponse();

        String operatingSystem = null;
        String extension = null;
        if (Platform.isWindows()) {
            operatingSystem = "windows";
            extension = ".exe";
        } else if (Platform.isMac() ) {
            operatingSystem = "macos";
            extension = ".pkg";
            // Set only on macOS, before this method opens any connection.
            System.setProperty("jsse.enableSNIExtension", "true");
        } else if (Platform.isLinux() ) {
            operatingSystem = "linux";
            extension = ".bsx";
        } else {
            myTrayIcon.showNotification("Votre système d'exploitation n'est pas pris en charge", TrayIcon.MessageType.ERROR);
            return result;
        }
        // The update server comes from the system property "reflex.mels.updateServer", with a
        // built-in default.
        String updateServer = System.getProperty("reflex.mels.updateServer", "https://updates.example/");
        String currentVersionUrl = updateServer+MyEasyLocalService.APPLICATION_NAME+".txt";
        String currentVersion = null;

        try {
            URL url = new URL(currentVersionUrl);
            URLConnection urlConnection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            // Every line is read and the last one starting with the OS name wins, taking the text
            // after the first '=', e.g. "linux=2.4.1" gives "2.4.1". A matching line without '='
            // throws, and the catch keeps whatever was found before it.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(operatingSystem)) {
                    currentVersion = line.split("=")[1];
                }
            }
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération du fichier de version", e);
        }
        // askedByMeo is used when the server gave no version or askedByMeo is newer: server
        // "2.4.1" with asked "2.5.0" gives "2.5.0", asked "2.4.0" keeps "2.4.1".
        if (askedByMeo != null && !askedByMeo.isEmpty() && (currentVersion == null || compareVersions(askedByMeo, currentVersion) > 0)) {
            currentVersion = askedByMeo;
        }

        if (currentVersion == null || currentVersion.isEmpty()) {
            myTrayIcon.showNotification("Impossible de déterminer la version à télécharger.", TrayIcon.MessageType.ERROR);
            return result;
        }

        // "2.4.1-SNAPSHOT" is compared as "2.4.1"; an equal version stops the update only for a
        // non-snapshot build, so a snapshot is replaced by the release of the same number.
        boolean versionIsSnapshot = version.endsWith("-SNAPSHOT");
        String versionCorrigee = version.replace("-SNAPSHOT", "");

        if (currentVersion.equals(versionCorrigee) && !versionIsSnapshot) {
            myTrayIcon.showNotification("Vous avez déjà la dernière version.", TrayIcon.MessageType.INFO);
            return result;
        }

        // A running version newer than the published one stops here, e.g. 2.10.0 against 2.9.3,
        // since parts are compared as numbers.
        if (compareVersions(versionCorrigee, currentVersion) > 0) {
            myTrayIcon.showNotification("Votre version est plus récente que la dernière version disponible.", TrayIcon.MessageType.INFO);
            return result;
        }

        myTrayIcon.showNotification("Téléchargement de la version : " + currentVersion, TrayIcon.MessageType.NONE);
        long lastNotification = System.currentTimeMillis();
        long lastTooltip = lastNotification;
        // Installer address: server + "media/" + application name + "-installer-" + version +
        // extension, e.g. ending in "-installer-2.4.1.exe" on Windows.
        String fileUrl = updateServer + "media/" + MyEasyLocalService.APPLICATION_NAME + "-installer-" + currentVersion + extension;

        logger.info("fileUrl = " + fileUrl);

        InputStream in = null;
        File tmpExecutableFile = null;
        FileOutputStream out = null;

        try {
            URL url = new URL(fileUrl);
            URLConnection urlConnection = url.openConnection();

            // Total size in KiB; an unknown length of -1 becomes 0 through integer division, and
            // the percentage then stays 0.
            int totalSize = urlConnection.getContentLength() / 1024;
            in = urlConnection.getInputStream();
            // The temporary file keeps the installer name prefix and extension and is deleted when
            // the JVM exits; the result of setExecutable is only logged.
            tmpExecutableFile = File.createTempFile(MyEasyLocalService.APPLICATION_NAME + "-installer-" + currentVersion + "-", extension);
            tmpExecutableFile.deleteOnExit();
            boolean executable = tmpExecutableFile.setExecutable(true);
            logger.info("setExecutable " + tmpExecutableFile + " - " + (executable ? "OK" : "KO"));
            out = new FileOutputStream(tmpExecutableFile);


            byte[] buffer = new byte[0x10000];
            int length;
            int downloaded = 0;
            int pourcent;

            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);

                // Each chunk adds its size in whole KiB, so a 65536-byte read adds 64 and a
                // 500-byte read adds 0; the percentage can lag behind the real progress.
                downloaded += length / 1024;
                // Example: 3200 KiB downloaded of 6400 gives 50; the guard avoids dividing by zero
                // when the size is unknown.
                pourcent = totalSize > 0 ? downloaded * 100 / totalSize : 0;

                if (System.currentTimeMillis() - lastTooltip >= 100) {
                    myTrayIcon.setTooltip("Téléchargement de la version " + currentVersion + " : " + pourcent + "%");
                }
                // lastNotification is reset after each balloon, so progress notifications appear
                // at most once a minute.
                if (System.currentTimeMillis() - lastNotification >= 60 * 1000) {
                    myTrayIcon.showNotification("Téléchargement de la mise à jour "+MyEasyLocalService.APPLICATION_NAME+"\u00a0:  " + pourcent + "%", TrayIcon.MessageType.INFO);
                    lastNotification = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            // A null file marks the failure, so the launch below is skipped and the error
            // notification is shown instead.
            tmpExecutableFile = null;
            logger.error("Erreur lors du téléchargement de la nouvelle version", e);
        } finally {
            // Streams are closed and the tooltip restored on every path, so the installer file is
            // complete before it is launched.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            myTrayIcon.resetTooltip();
        }

        if (tmpExecutableFile != null) {
            try {
                // Launch command: on Windows the quoted path, plus "/SILENT" when asked; on macOS
                // "open <path>"; on Linux "chmod u+x <path> && <path>", which needs a shell for
                // the &&, hence sh -c below.
                String commandString = tmpExecutableFile.getCanonicalPath();
                if (Platform.isWindows()) {
                    commandString = "\"" + commandString + "\"";
                    if (isSilence) {
                        commandString += " /SILENT";
                    }
                }

                if (Platform.isMac()) {
                    commandString = "open " + commandString;
                } else if (Platform.isLinux() ) {
                    commandString = "chmod u+x "+commandString+" && "+commandString;
                }

                myTrayIcon.showNotification("Lancement de l'installation, redémarrez votre navigateur à l'issue de celle-ci", TrayIcon.MessageType.INFO);
                logger.info("Execution de "+commandString+" :");
                if (Platform.isLinux()) {
                    Runtime.getRuntime().exec(new String[] {"sh", "-c", commandString});
                } else {
                    Runtime.getRuntime().exec(commandString);
                }
                // The installer is started without waiting for it to finish.
                return result;
            } catch (IOException e) {
                logger.error("IOException", e);
                return result;
            }
        } else {
            myTrayIcon.showNotification("Une erreur est survenue lors du téléchargement du fichier. Veuillez ré-essayer plus tard.", TrayIcon.MessageType.ERROR);
            return result;
        }
    }

    /**
     * Compare deux versions partie par partie, les parties numériques comme des nombres (1.9 avant 1.10).
     * @return un nombre négatif, nul ou positif selon que v1 précède, égale ou suit v2.
     */
    private static int compareVersions(String v1, String v2) {
        String[] parties1 = v1.split("\\.");
        String[] parties2 = v2.split("\\.");
        // Only the common parts are compared; if all match, the version with more parts is later,
        // so "1.2" against "1.2.0" gives -1.
        for (int i = 0; i < Math.min(parties1.length, parties2.length); i++) {
            // Parts made only of digits compare as longs ("2.10" against "2.9" gives a positive
            // result at the second part); otherwise plain string order applies, so "2.0-rc1"
            // against "2.0" compares "0-rc1" with "0" and is positive.
            int comparaison = parties1[i].matches("\\d+") && parties2[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(parties1[i]), Long.parseLong(parties2[i])) : parties1[i].compareTo(parties2[i]);
            if (comparaison != 0) {
                return comparaison;
            }
        }
        return parties1.length - parties2.length;
    }

    @Override
    public CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId) {
        String sourceURL = "";
        String targetURL = "";
        String domain = "";
        String login = "";
        String password = "";
        String fileToDelete = null;


        if (!requete.isEmpty()) {
            String []lignes = requete.split("\n");

            for (String ligne : lignes) {
                // pos > 0 skips lines without '=' or starting with '='; the value keeps everything
                // after the first '=', so a password holding '=' stays whole. Unknown keys are
                // ignored and a repeated key keeps its last value.
                int pos  = ligne.indexOf("=");
                if( pos > 0 ){
                    String clef = ligne.substring(0, pos).trim();
                    String val  = ligne.substring(pos+1);
                    if( "sourceURL".equals(clef)){
                        sourceURL = val;
                    }else if( "targetURL".equals(clef)){
                        targetURL = val;
                    }else if( "domain".equals(clef)){
                        domain = val;
                    }else if( "login".equals(clef)){
                        login = val;
                    }else if( "password".equals(clef)){
                        password = val;
                    }else if( "fileToDelete".equals(clef)){
                        fileToDelete =  val;
                    }
                }
            }
        }
        if((fileToDelete != null )&&(!fileToDelete.isEmpty())){
            logger.info("File to delete : "+fileToDelete);
            File file = new File(fileToDelete);
            boolean dansLeDossierCible = false;
            // Example: target "file:/srv/out/new.pdf" has parent /srv/out, so "/srv/out/old.pdf"
            // is deleted while "/srv/out/sub/x.pdf" or "/srv/other.pdf" is kept. Canonical paths
            // resolve "..", and a non-file target or an IOException leaves dansLeDossierCible
            // false.
            try {
                // seul un fichier du dossier local de la cible est supprimé
                dansLeDossierCible = targetURL.startsWith("file:") && file.getCanonicalFile().getParentFile() != null
                        && file.getCanonicalFile().getParentFile().equals(new File(targetURL.substring(5)).getCanonicalFile().getParentFile());
            } catch (IOException e) {
                logger.error("IOException", e);
            }
            if(!dansLeDossierCible){
                logger.warn("Fichier à supprimer hors du dossier de la cible, non supprimé : "+fileToDelete);
            }else if(file.exists()){
                file.delete();
                logger.info("File deleted : "+fileToDelete);
            }
        }
        // The settings parsed above are handed to the private overload, which does the copy.
        return onPutFileToLocalNetwork(sourceURL, targetURL, domain, login, password, jSessionId);
    }

    /**
     * Fetches the source bytes through MyUtil.getBytesFromUrl, then writes them either to a local
     * path (targetURL starting with "file:") or to an SMB file through jcifs with NTLM
     * credentials, mapping failures to error codes.
     */
    private CopieResponse onPutFileToLocalNetwork(String sourceURL, String targetURL, String domain, String login, String password, String jSessionId) {
        boolean dbg = true;
        CopieResponse response = new CopieResponse();


        if( (sourceURL == null) || sourceURL.isEmpty() ){
            response.setErrCode(-1);
            response.setErrLib("source file null or empty");
        }
        if( targetURL == null ){
            response.setErrCode(-2);
            response.setErrLib("null target url");
        }

        logger.info("before reading.. ("+sourceURL+")");
        // A null buffer still yields an empty target file in both branches, because the copy loops
        // below are skipped.
        ByteBuffer byteBuffer  = MyUtil.getBytesFromUrl(sourceURL, jSessionId, logger);
        logger.info("after reading.. ("+sourceURL+")");
        if( byteBuffer == null ){
            logger.warn("null buffer");
        }

        if(dbg){
            logger.info("MyActionImpl.onPutFileToLocal()");
        }

        if(targetURL.startsWith("file:")){
            response.setErrCode(0);
            // Removing the "file:" prefix leaves the local path, e.g. "file:/tmp/a.pdf" gives
            // "/tmp/a.pdf"; an existing file is overwritten.
            String localURL = targetURL.substring(5);
            try {
                FileOutputStream out = new FileOutputStream(localURL);
                byte[] buffer = new byte[1024];
                int length;

                if(byteBuffer != null){
                    InputStream  in = newInputStream(byteBuffer);
                    while ((in != null) && (length = in.read(buffer)) > 0){
                        out.write(buffer, 0, length);
                    }
                }
                out.close();

            } catch (FileNotFoundException e) {
                logger.error(e);
                response.setErrCode(20);
                response.setErrLib("file not found - "+e.getMessage());
            } catch (IOException e) {
                logger.error(e);
                response.setErrCode(21);
                response.setErrLib("file not writable/readable - "+e.getMessage());
            }
            return response;
        }

        NtlmPasswordAuthentication auth;

        auth = new NtlmPasswordAuthentication(domain, login, password);

        if(dbg){
            logger.info("source : ["+sourceURL+"]");
            logger.info("target : ["+targetURL+"]");
            logger.info("domain : ["+domain+"]");
            logger.info("login  : ["+login+"]");
            // The password itself is never written to the log.
            logger.info("passwd : ***");
        }

        if(dbg){
            LogStream.getInstance().flush();
            logger.info("avant l'acces fichier");
            LogStream.getInstance().flush();
        }

        // jcifs is set up before the first SmbFile is built.
        MyUtil.initJcif(logger);

        try {
            SmbFile file;
            file = new SmbFile(targetURL, auth);
            // Goes on when the target is missing or is a regular file; an existing directory gets
            // -20.
            if( !file.exists() || file.isFile() )
            {
                if( !file.exists()){
                    logger.info(targetURL+" : file dont exists ");
                    file.createNewFile();
                }
                // When the file is not writable nothing is written and no error code is set here.
                if(file.canWrite()){
                    // str is used only for log lines; the data written comes from byteBuffer.
                    String str="";

                    logger.info(targetURL + " : writable");
                    if(byteBuffer == null){
                        str="empty buffer";
                    }
                    else{
                        str=byteBuffer.toString();
                    }
                    logger.warn(str);
                    str +=  "\ntime:"+new Date().getTime();
                    str += "\ninput str:";
                    str += sourceURL;

                    SmbFileOutputStream out;

                    out = new SmbFileOutputStream(file);
                    if(dbg){
                        logger.info("writing "+str.length()+" bytes");
                    }
                    byte[] buffer = new byte[1024];
                    int length;

                    if(byteBuffer != null){
                        InputStream  in = newInputStream(byteBuffer);
                        while ((in != null) && (length = in.read(buffer)) > 0){
                            out.write(buffer, 0, length);
                        }
                    }
                    out.close();
                }
            }
            else
            {
                response.setErrCode(-20);
                response.setErrLib("this is not a file.");
            }
        } catch (MalformedURLException e) {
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
        if(dbg) {
            logger.info("avant sortie ");
            logger.info("Code erreur : "+response.getErrCode());
            logger.info("Desc erreur : "+response.getErrLib());
        }
        return response;
    }

    @Override
    public CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId) {
        String sourceURL = "";
        String sourceFilter = "";
        String targetURL = "";
        String domain = "";
        String login = "";
        String password = "";
        HashMap<String, String> fields = new HashMap<String, String>();
        HashMap<String, String>  options = new HashMap<String, String>();
        if (!requete.isEmpty()) {
            String []lignes = requete.split("\n");

            for (String ligne : lignes) {
                int pos  = ligne.indexOf("=");
                if( pos > 0 ){
                    String clef = ligne.substring(0, pos).trim();
                    String val  = ligne.substring(pos+1);
                    if( "sourceURL".equals(clef)){
                        sourceURL = val;
                    }else if( "sourceFilter".equals(clef)){
                        sourceFilter = val;
                    }else if( "targetURL".equals(clef)){
                        targetURL = val;
                    }else if( "domain".equals(clef)){
                        domain = val;
                    }else if( "login".equals(clef)){
                        login = val;
                    }else if( "password".equals(clef)){
                        password = val;
                    }else if( "field".equals(clef)){
                        // The value is split at its first ':', e.g. "field=patient:42" stores
                        // patient→42. A value without ':' makes indexOf return -1 and substring(0,
                        // -1) throws.
                        pos  = val.indexOf(":");
                        String fieldKey = val.substring(0, pos).trim();
                        String fieldValue = val.substring(pos+1);
                        fields.put(fieldKey, fieldValue);
                    }else if( "option".equals(clef)){
                        pos  = val.indexOf(":");
                        String optionKey = val.substring(0, pos).trim();
                        String optionValue = val.substring(pos+1);
                        options.put(optionKey, optionValue);
                    }
                }
            }
        }
        return onGetFileFromLocalNetwork(sourceURL, sourceFilter, targetURL, domain, login, password, jSessionId, fields, options);
    }


    /**
     * Reads files from a local folder or an SMB share and uploads each one's text to targetURL
     * with MyUtil.uploadFlux, adding each upload's answer plus a newline to the response text.
     */
    private CopieResponse onGetFileFromLocalNetwork(String sourceURL, String sourceFilter, String targetURL, String domain, String login, String password, String jSessionId, HashMap<String, String> fields, HashMap<String, String>  options) {
        boolean dbg = false;
        CopieResponse response = new CopieResponse();


        if( (sourceURL == null) || sourceURL.isEmpty() ){
            response.setErrCode(-1);
            response.setErrLib("source file null or empty");
        }

        if( (sourceFilter == null) || sourceFilter.isEmpty() ){
            response.setErrCode(-2);
            response.setErrLib("source filter null or empty");
        }

        if( targetURL == null ){
            response.setErrCode(-3);
            response.setErrLib("null target url");
        }


        logger.info("after reading.. ("+sourceURL+")");

        if(dbg){
            logger.info("MyActionImpl.onGetFileToLocal()");
        }
        if(sourceURL.startsWith("file:")){
            response.setErrCode(0);
            // The filter is appended directly, so sourceURL must end with a separator:
            // "file:C:/in/" with "result.xml" gives "C:/in/result.xml". This branch reads that one
            // file as UTF-8.
            String localURL = sourceURL.substring(5)+sourceFilter;
            String flux = null;
            try {
                if(new File(localURL).exists()){
                    flux = FileUtils.readFileToString(new File(localURL), "utf-8");

                    // tmpfields is the same map as fields, so the default filename is added to the
                    // caller's map.
                    HashMap<String, String> tmpfields = fields;
                    if(!tmpfields.containsKey("filename")){
                        tmpfields.put("filename", new File(localURL).getName());
                    }

                    String retourUpload = MyUtil.uploadFlux(targetURL, new File(localURL).getName(), flux, jSessionId, logger, tmpfields, version);
                    response.setReponse(response.getReponse()+retourUpload+"\n");

                }else{
                    // -10 here means the expected file is not there yet.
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

        // The SMB branch runs only when the checks above left the error code at 0.
        if( response.getErrCode() == 0 ){
            NtlmPasswordAuthentication auth;

            auth = new NtlmPasswordAuthentication(domain, login, password);

            if(dbg){
                logger.info("source : "+sourceURL);
                logger.info("target : "+targetURL);
                logger.info("domain : "+domain);
                logger.info("login  : "+login);
                logger.info("passwd : ***");
            }

            if(dbg){
                logger.info("avant l'acces fichier");
            }

            // Both flags end up true, so only files that pass MyUtil.testFluxActivisu are uploaded
            // and every uploaded file is deleted from the share; files that fail the test stay.
            boolean deleteAfterUpload = true;
            boolean testActivisuComplet = false;
            testActivisuComplet = true;

            MyUtil.initJcif(logger);

            try {
                logger.info("before new smbfile");
                SmbFile file = new SmbFile(sourceURL, auth);
                logger.info("after new smbfile");
                response.setReponse("");
                // jcifs applies sourceFilter as a wildcard on the names inside the sourceURL
                // folder.
                SmbFile []liste = file.listFiles(sourceFilter);
                logger.info("len of liste : "+liste.length);

                if (liste.length > 0) {
                    String retourUpload;
                    int fileUploaded = 0;

                    for(SmbFile smbFile : liste) {
                        String flux = "";
                        logger.info("file is : '"+smbFile.getName()+ "' size :  "+smbFile.getContentLength());
                        flux = MyUtil.getContent(smbFile);

                        if((testActivisuComplet && MyUtil.testFluxActivisu(flux)) ||
                                (!testActivisuComplet)){

                            // A fresh copy per file keeps one file's default filename from being
                            // reused for the next.
                            HashMap<String, String> tmpfields = new HashMap<String, String>(fields);

                            if(!tmpfields.containsKey("filename")){
                                tmpfields.put("filename", smbFile.getName());
                            }

                            retourUpload = MyUtil.uploadFlux(targetURL, smbFile.getName(), flux, jSessionId, logger, tmpfields, version);
                            response.setReponse(response.getReponse()+retourUpload+"\n");


                            fileUploaded++;

                            if(deleteAfterUpload){
                                logger.info("deleting :"+smbFile.getCanonicalPath());
                                smbFile.delete();
                            }

                            logger.info("retour : '"+retourUpload+"'");
                        }
                    }

                    // -11 means files matched the filter but none passed the content test; -10
                    // below means none matched.
                    if(fileUploaded == 0){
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

    @Override
    public CommandeResponse onStartActivisu(String requete) {
        String cmd = "IVS.exe";
        return onStartApplication(cmd, requete);
    }

    @Override
    public CommandeResponse onStartMeyefit(String requete) {
        String cmd = "pdm.exe";
        return onStartApplication(cmd, requete);
    }

    @Override
    public CommandeResponse onStartApplication(String cmd, String requete) {
        CommandeResponse response;

        List<String> args = new ArrayList<String>();
        String path = "";
        if (!requete.isEmpty()) {
            String[] lignes = requete.split("\n");

            for (String ligne : lignes) {
                int pos = ligne.indexOf("=");
                if (pos > 0) {
                    String clef = ligne.substring(0, pos).trim();
                    String val = ligne.substring(pos + 1);
                    if ("path".equals(clef)) {
                        path = val;
                    } else if ("args[]".equals(clef)) {
                        args.add(val);
                    }
                }
            }
        }

        response = Platform.isWindows() ? onStartLocalProcessMSWindows(cmd, path, args, false) : onStartLocalProcess(cmd, path, args, false);
        return response;
    }

    @Override
    public FileResponse onStartFileProcessingApplication(String basePath, String exename, String inputDir, String outputDir, String filename, byte[] data, long timeout) {
        // The timeout arrives in seconds and is turned into milliseconds, e.g. 30 gives 30000.
        timeout *= 1000;

        if (basePath == null || inputDir == null || outputDir == null || filename == null || data == null || data.length == 0) {
            return new FileResponse(50, "Paramètres obligatoires manquants");
        }

        File exeFile = new File(basePath, exename);
        if ( !exeFile.exists() || !exeFile.canExecute()) {
            return new FileResponse(100, "Le fichier " + exeFile.getAbsolutePath() + " n'existe pas");
        }

        File sourceDir = new File(basePath, inputDir);
        // mkdirs creates missing parent folders; the check after it covers a failure to create or
        // a read-only folder.
        sourceDir.mkdirs();

        if ( !sourceDir.exists() || !sourceDir.canWrite()) {
            return new FileResponse(110, "Le répertoire d'entrée " + sourceDir.getAbsolutePath() + " n'est pas accessible en écriture");
        }

        File destDir = new File(basePath, outputDir);
        destDir.mkdirs();

        if ( !destDir.exists() || !destDir.canWrite()) {
            return new FileResponse(110, "Le répertoire de sortie " + destDir.getAbsolutePath() + " n'est pas accessible en écriture");
        }

        File destFile = new File(destDir, filename);
        // An old output file is removed first, so the poll below cannot return a previous run's
        // result.
        if (destFile.exists()) {
            if ( !destFile.delete()) {
                return new FileResponse(115, "Impossible de supprimer le fichier de sortie " + destFile.getAbsolutePath());
            }
        }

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

        // The parent path ends with a separator so the launchers prefix it to the executable name;
        // the two arguments are the absolute input and output paths.
        CommandeResponse cr = Platform.isWindows() ? onStartLocalProcessMSWindows(exeFile.getName(), exeFile.getParent() + File.separator, Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()), false)
                : onStartLocalProcess(exeFile.getName(), exeFile.getParent() + File.separator, Arrays.asList(sourceFile.getAbsolutePath(), destFile.getAbsolutePath()), false);
        if (cr.getErrCode() != 0) {
            return new FileResponse(cr.getErrCode(), cr.getErrLib());
        }

        // The output file is read once its size stays the same between two polls
        long lastSize = -1;
        long startTime = System.currentTimeMillis();
        // Example with polls one second apart: sizes 0, 4096, 4096 return the file at the third
        // poll, since the first sighting only records the size. An output of any size, even 0, is
        // returned once two polls agree; the do-while checks at least once even with a timeout of
        // 0.
        do {
            if (destFile.exists()) {
                long size = destFile.length();
                if (lastSize == -1) {
                    lastSize = size;
                } else if (lastSize == size) {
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
                    lastSize = size;
                }
            }

            try {
                // An interrupt is ignored and polling continues until the timeout.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        } while (System.currentTimeMillis() - startTime < timeout);

        return new FileResponse(4, "Expiration du délai d'attente lors de la lecture de " + destFile.getAbsolutePath());
    }

    /**
     * Requires a non-empty path and cmd. The trimmed path is prefixed to cmd only when it ends
     * with '/' or '\', so "C:\App" leaves cmd alone. Each part is quoted into one command line for
     * createChildProcess.
     */
    private CommandeResponse onStartLocalProcessMSWindows(String cmd, String path, List<String> args, boolean waitForProcessEnd) {
        if( StringUtils.isEmpty(path) || StringUtils.isEmpty(cmd) ){
            return new CommandeResponse(-1, "erreur d'argument dans la fonction");
        }

        CommandeResponse response = new CommandeResponse();

        path = path.trim();
        if( path.endsWith("/") || path.endsWith("\\") ){
            cmd = path + cmd;
        }

        logger.info("in onStartLocalProcessMSWindows('"+cmd+"', '"+args+"')");
        List<String> commandList = new ArrayList<String>();
        commandList.add(cmd);
        for(String string : args){
            commandList.add(string);
        }
        String finaleCommande = "";
        for(String string : commandList){
            // chaque élément entre guillemets (règles de la ligne de commande Windows), espaces compris
            finaleCommande += "\"" + string.replaceAll("(\\\\*)\"", "$1$1\\\\\"").replaceAll("(\\\\+)$", "$1$1") + "\" ";
        }
        logger.debug("the command is : '"+finaleCommande+"'");
        logger.info("Starting");
        try {
            response = createChildProcess(finaleCommande, waitForProcessEnd);
            logger.info("started");
        } catch (NullPointerException npe) {
            logger.warn("exception "+cmd+" - "+path, npe);
            response.setErrCode(-1);
            response.setErrLib("Erreur d'exécution");
        }

        return response;
    }

    /**
     * Non-Windows launcher: the same path and argument rules as the Windows version, but
     * ProcessBuilder takes the arguments as a list, so no quoting is needed. stderr is merged into
     * stdout and the call returns right after start.
     */
    private CommandeResponse onStartLocalProcess(String cmd, String path, List<String> args, boolean waitForProcessEnd) {

        CommandeResponse response = new CommandeResponse();
        response.setErrCode(0);
        if( (path == null) || path.isEmpty() ){
            response.setErrCode(-1);
            response.setErrLib("erreur d'arguments dans la fonction");
        }else if( (cmd == null) || cmd.isEmpty() ){
            response.setErrCode(-1);
            response.setErrLib("erreur d'argument dans la fonction");
        }
        if( response.getErrCode() == 0){
            path = path.trim();
            if( path.endsWith("/") || path.endsWith("\\") ){
                cmd = path + cmd;
            }
            logger.info("in onStartLocalProcess('"+cmd+"', '"+args+"')");
            List<String> commandList = new ArrayList<String>();
            commandList.add(cmd);
            for( String string : args){
                commandList.add(string);
            }
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            logger.debug("the command is : "+commandList.toString());
            processBuilder.redirectErrorStream(true);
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
     * Starts cmd as a Windows command line through Kernel32.CreateProcess in a new process group
     * with handle inheritance on. On failure the error code and its system message text fill the
     * response; on success it can wait for the child, then closes the process and thread handles,
     * which does not stop the child.
     */
    private CommandeResponse createChildProcess(String cmd, boolean waitForProcessEnd){

        String szCmdline = cmd;
        CommandeResponse response = new CommandeResponse();

        WinNT.HANDLEByReference childStdInRead = new WinNT.HANDLEByReference();
        WinNT.HANDLEByReference childStdOutWrite = new WinNT.HANDLEByReference();

        int STARTF_USESTDHANDLES = 0x00000100;
        WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();

        // cb must hold the structure size for Windows to accept the STARTUPINFO.
        startupInfo.cb = new WinDef.DWORD(startupInfo.size());
        startupInfo.hStdError = childStdOutWrite.getValue();
        startupInfo.hStdOutput = childStdOutWrite.getValue();
        startupInfo.hStdInput = childStdInRead.getValue();
        // STARTF_USESTDHANDLES tells CreateProcess to take the child's standard handles from the
        // three fields set above.
        startupInfo.dwFlags |= STARTF_USESTDHANDLES;

        // CREATE_NEW_PROCESS_GROUP
        WinDef.DWORD dwCreationFlags = new WinDef.DWORD(0x00000200L);


        if(!Kernel32.INSTANCE.CreateProcess(null, szCmdline, null, null,
                true, dwCreationFlags, null, null, startupInfo, processInformation))
        {
            response.setErrCode(Kernel32.INSTANCE.GetLastError());
            PointerByReference ptr = new PointerByReference();
            // FORMAT_MESSAGE_ALLOCATE_BUFFER makes the system allocate the text and put its
            // address in ptr, read here as a UTF-16 string.
            Kernel32.INSTANCE.FormatMessage(WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER,
                    null, response.getErrCode(), 0, ptr, 0, null);
            response.setErrLib(ptr.getValue().getWideString(0));
        }else{
            if (waitForProcessEnd) {
                logger.warn("Attente de la fin du process ...");
                // -1 is INFINITE, so with waitForProcessEnd the call blocks until the child exits.
                Kernel32.INSTANCE.WaitForSingleObject(processInformation.hProcess, -1);
            } else {
                logger.info("pas d'attente de fin du proces");
            }
            Kernel32.INSTANCE.CloseHandle(processInformation.hProcess);
            Kernel32.INSTANCE.CloseHandle(processInformation.hThread);
        }
        return response;
    }

    /**
     * Returns the first print service whose name contains printerName, ignoring case, in lookup
     * order; null when none matches. "laser" matches "Office Laser 2", and an empty name matches
     * the first service, since indexOf("") is 0. A null name throws.
     */
    public static PrintService findPrintService(String printerName)
    {
        printerName = printerName.toLowerCase();
        PrintService service = null;

        PrintService[] services =
                PrinterJob.lookupPrintServices();

        int index = 0;
        while (service == null &&
                index < services.length) {
            if (services[index].getName().toLowerCase().indexOf(printerName) >= 0) {
                service = services[index];
            }

            index++;
        }

        return service;
    }


    @Override
    public NidekResponse onNidekRequest(HttpServletRequest request) {

        String fileName = request.getParameter("fileName");
        String inputDir = request.getParameter("inputDir");
        String outputDir = request.getParameter("outputDir");

        String fileContent = request.getParameter("fileContent");
        String name = request.getParameter("threadName");

        NidekResponse response = new NidekResponse();
        // Renaming the worker thread is what lets nidekAbort find this request by threadName.
        Thread.currentThread().setName(name);

        try {

            // The canonical path must lie inside inputDir, so "../x.txt" is refused with an empty
            // response. Adding the separator keeps "/data/in2/x" from passing as inside
            // "/data/in".
            if (!new File(inputDir, fileName).getCanonicalPath().startsWith(new File(inputDir).getCanonicalPath() + File.separator)) {
                logger.warn("Nom de fichier hors du dossier d'échange : " + fileName);
                return response;
            }
            FileOutputStream fos = new FileOutputStream(inputDir+File.separator+fileName);
            // Each space-separated token goes on its own line with the platform line separator,
            // e.g. "SPH=-1.25 CYL=0.50" becomes two lines.
            for (String s : fileContent.split(" ")) {
                fos.write(s.getBytes());
                fos.write(System.getProperty("line.separator").getBytes());
            }
            fos.close();
            File f = new File(outputDir+File.separator+fileName);
            Scanner sc;
            String line;

            // Poll until the device writes its answer file
            while (true) {
                // The loop has no time limit; it ends when the answer file appears, when an
                // interrupt makes sleep throw, or on an IOException.
                if (f.exists()) {
                    System.out.println("response file found...");
                    sc = new Scanner(f);
                    while (sc.hasNextLine()) {
                        line = sc.nextLine();
                        // Lines are matched by prefix and the "KEY=" text removed, e.g.
                        // "CYL=-0.75" sets cyl to "-0.75"; other lines are ignored.
                        if (line.startsWith("SPH")) {
                            line = line.replace("SPH=", "");
                            response.setSph(line);
                        } else if (line.startsWith("CYL")) {
                            line = line.replace("CYL=", "");
                            response.setCyl(line);
                        } else if (line.startsWith("AX")) {
                            line = line.replace("AX=", "");
                            response.setAxe(line);
                        } else if (line.startsWith("ADD")) {
                            line = line.replace("ADD=", "");
                            response.setAdd(line);
                        } else if (line.startsWith("PRVM")) {
                            line = line.replace("PRVM=", "");
                            response.setPrvm(line);
                        } else if (line.startsWith("PRVA")) {
                            line = line.replace("PRVA=", "");
                            response.setPrva(line);
                        } else if (line.startsWith("IPD")) {
                            line = line.replace("IPD=", "");
                            response.setIpd(line);
                        } else if (line.startsWith("OCHT")) {
                            line = line.replace("OCHT=", "");
                            response.setOcht(line);
                        } else if (line.startsWith("SEGHT")) {
                            line = line.replace("SEGHT=", "");
                            response.setSeght(line);
                        }
                    }
                    sc.close();
                    // The answer file is deleted so a later request with the same file name cannot
                    // read it again.
                    f.delete();
                    break;
                }else{
                    Thread.sleep(5000L);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {

        }
        return response;
    }

    @Override
    public void nidekAbort(HttpServletRequest request) {

        String name = request.getParameter("threadName");

        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if(name.equals(entry.getKey().getName()))
                entry.getKey().interrupt();
        }
    }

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

    @Override
    public BaseResponse<String> svNfcRead() {
        MyEasyLocalServiceConfiguration config = MyEasyLocalServiceConfiguration.getInstance();
        if (StringUtils.isEmpty(config.getSvNfcReader())) {
            return new BaseResponse<String>(100, "Le lecteur NFC à utiliser n'est pas configuré. Veuillez ouvrir le paramétrage de " + MyEasyLocalService.APPLICATION_NAME);
        }

        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminal terminal = factory.terminals().getTerminal(config.getSvNfcReader());
        if (terminal == null) {
            return new BaseResponse<String>(200, "Le lecteur NFC «\u00a0" + config.getSvNfcReader() + "\u00a0» sélectionné dans les paramétrages " + MyEasyLocalService.APPLICATION_NAME + " n'est pas disponible, veuillez le rebrancher ou modifier la configuration de " + MyEasyLocalService.APPLICATION_NAME);
        }

        Card card = null;
        try {
            // The configured timeout is in seconds; waitForCardPresent takes milliseconds and
            // treats 0 as no limit.
            if (!terminal.waitForCardPresent(config.getSvNfcTimeout() * 1000)) {
                return new BaseResponse<String>(300, "Aucune carte détectée dans un délai de " + config.getSvNfcTimeout() + "s, veuillez relancer l'opération ou modifier le délai d'attente dans les paramétrage de " + MyEasyLocalService.APPLICATION_NAME);
            }
            // "*" lets the provider pick any protocol the card supports; beginExclusive keeps
            // other applications off the card until endExclusive.
            card = terminal.connect("*");
            card.beginExclusive();

            CardChannel channel = card.getBasicChannel();

            CommandAPDU cmdAPDU = null;
            ResponseAPDU answer = null;

            // SELECT the application by AID, then SELECT the elementary file to read
            byte[] aid = new byte[] {(byte) 0xD2, 0x50, 0x00, 0x00, 0x02, 0x41, 0x50, 0x43, 0x56};
            // ISO 7816 SELECT (INS A4) by name (P1 04) with P2 0C, which asks for no response
            // data.
            cmdAPDU = new CommandAPDU(0, 0xA4, 0x04, 0x0C, aid);
            answer = channel.transmit(cmdAPDU);

            cmdAPDU = new CommandAPDU(0, 0xA4, 0x02, 0x00, 0xEF);
            answer = channel.transmit(cmdAPDU);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Only the status of the second SELECT is checked; SW1 0x90 means the command
            // succeeded.
            if (answer.getSW1() == 0x90) {
                int P1 = 0;
                int P2 = 0;
                int bytesToRead = APCV_NFC_MAX_READ_SIZE;
                int readOffset = 0;
                boolean lastRead = false;
                // READ BINARY in chunks; SW1 = 0x6C gives the exact length left for the final read
                while (true) {
                    // P1 and P2 carry the read offset as a big-endian 16-bit value.
                    cmdAPDU = new CommandAPDU(0, 0xB0, P1, P2, bytesToRead);
                    answer = channel.transmit(cmdAPDU);

                    int w1 = answer.getSW1();
                    // Example with a 300-byte file: the first read returns 255 bytes and sets
                    // P1=0, P2=0xFF; if the card then answers 6C with SW2=45, bytesToRead becomes
                    // 45 and lastRead true, the repeat read returns 45 bytes, and the loop ends
                    // with 300 bytes.
                    if (w1 == 0x90) {
                        byte[] data = answer.getData();
                        bos.write(data, 0, data.length);
                        readOffset += data.length;

                        if (lastRead) {
                            break;
                        } else {
                            P1 = (readOffset >> 8) & 0xFF;
                            // Offset 510 gives P1=0x01 and P2=0xFE.
                            P2 = readOffset & 0xFF;
                        }
                    } else if (w1 == 0x6C) {
                        bytesToRead = answer.getSW2();
                        // SW2=0 with 0x6C leaves nothing to read, so the loop ends.
                        if (bytesToRead == 0) {
                            break;
                        } else {
                            lastRead = true;
                        }
                    } else {
                        // Any other status ends the loop; the bytes read so far are still
                        // returned.
                        break;
                    }
                }
            } else {
                return new BaseResponse<String>(400, "La carte a renvoyé une réponse invalide\u00a0: " + answer.getSW1());
            }

            // The bytes read are returned as UTF-8 text.
            return new BaseResponse<String>(new String(bos.toByteArray(), Charset.forName("UTF-8")));
        } catch (Exception e) {
            logger.error("Erreur lors de la lecture de l'ApCV via NFC", e);
            return new BaseResponse<String>(1000, "Une erreur inconnue est survenue lors de la lecture des informations, vous trouverez plus de détails dans les journaux de " + MyEasyLocalService.APPLICATION_NAME);
        } finally {
            // Releases exclusive access and disconnects without resetting the card; failures here
            // are ignored so they cannot replace the result already chosen.
            if (card != null) {
                try {
                    card.endExclusive();
                    card.disconnect(false);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public BaseResponse<byte[]> corsProxy(HttpMethod method, String targetUrl, Map<String, String> headers, byte[] payload) {
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(targetUrl).openConnection();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            try {
                // HttpURLConnection throws ProtocolException for methods it does not support, such
                // as PATCH.
                conn.setRequestMethod(method.toString());
            } catch (ProtocolException pe) {
                return new BaseResponse<byte[]>(-405, "La méthode " + method + " n'est pas prise en charge");
            }
            if (method == HttpMethod.POST) {
                conn.setDoOutput(true);
                OutputStream os = null;
                try {
                    os = conn.getOutputStream();
                    os.write(payload);
                } catch (IOException ioe) {
                    logger.error("Erreur lors de l'envoi des données vers " + targetUrl, ioe);
                    return new BaseResponse<byte[]>(-500, "Erreur lors de l'envoi des données");
                } finally {
                    IOUtils.closeQuietly(os);
                }
            }

            // getResponseCode sends the request if not yet sent and reads the status line.
            if (conn.getResponseCode() >= 400) {
                return new BaseResponse<byte[]>(conn.getResponseCode(), IOUtils.toString(conn.getErrorStream()));
            } else {
                return new BaseResponse<byte[]>(IOUtils.toByteArray(conn.getInputStream()));
            }
        } catch (MalformedURLException e) {
            logger.error("Impossible d'effectuer une requête proxy vers " + targetUrl, e);
            return new BaseResponse<byte[]>(-400, "URL " + targetUrl + " invalide");
        } catch (IOException e) {
            logger.error("Erreur lors de la communication avec le serveur", e);
            return new BaseResponse<byte[]>(-500, "Erreur lors de l'envoi des données");
        }
    }

    @Override
    public BaseResponse<byte[]> onKLSign(String prompt) {
        if (prompt == null) {
            prompt = "";
        } else if (prompt.length() > 100) {
            prompt = prompt.substring(0, 99) + "…";
        }

        KLSignEventSocket currentSocket;
        // The current socket and its pending flag are read together under the class lock.
        synchronized (KLSignEventSocket.class) {
            currentSocket = KLSignEventSocket.getCurrentSocket();
            if (currentSocket == null) {
                return new BaseResponse<byte[]>(100, "Le lecteur Kap&Link n'est pas connecté");
            }

            if (currentSocket.isWaitingForSignature()) {
                return new BaseResponse<byte[]>(200, "Une demande de signature est déjà en cours");
            }
        }

        // Clearing the last result first keeps a status left from an earlier request from being
        // taken as this one's answer.
        lastKLSignStatus = null;
        lastKLSignSignature = null;
        currentSocket.requestSignature(prompt);

        synchronized (klSignMonitor) {
            try {
                // wait releases klSignMonitor so onSignature can enter and notify; after at most
                // 10 seconds the stored status decides the outcome.
                klSignMonitor.wait(10000);
            } catch (InterruptedException e) {
                return new BaseResponse<byte[]>(300, "L'attente a été interrompue");
            }

            // A result stored before this wait began is still seen here once the 10-second wait
            // ends, because the status is checked after waiting.
            if (lastKLSignStatus == null) {
                return new BaseResponse<byte[]>(400, "Expiration du délai d'attente, veuillez annuler la procédure sur le Kap&Link");
            }

            BaseResponse<byte[]> response;
            // OK returns the signature bytes, CANCEL gives 600, and every other status gives 700.
            switch (lastKLSignStatus) {
                case OK:
                    return new BaseResponse<byte[]>(lastKLSignSignature);
                case CANCEL:
                    return new BaseResponse<byte[]>(600, "La demande de signature a été annulée");
                default:
                    response = new BaseResponse<byte[]>(700, "Une erreur technique est survenue, plus d'informations peuvent être disponibles dans les fichiers journaux de " + MyEasyLocalService.APPLICATION_NAME);
            }
            return response;
        }
    }

    @Override
    public void onSignature(KLSignEventSocket.SignatureStatus status, byte[] signature) {
        logger.info("Résultat de signature: " + status);
        synchronized (klSignMonitor) {
            lastKLSignStatus = status;
            lastKLSignSignature = signature;
            klSignMonitor.notify();
        }
    }
}
