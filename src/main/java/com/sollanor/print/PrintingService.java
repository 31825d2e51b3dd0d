/*
 * Wraps the javax.print lookup API around one selected print service and an optional selected
 * media tray, both held in this instance. The selected service starts as the system default and
 * can be replaced through the setter. Listing methods turn services and their supported Media
 * values into names for display or logging. The static tray lookups take any service explicitly.
 * The two test-print methods send a fixed file from the working directory to the selected service,
 * adding the selected tray when one is set.
 */
package com.sollanor.print;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PrintingService {
    private final Logger logger = Logger.getLogger(PrintingService.class);

    private static final String ERREUR = "Erreur: ";

    /**
     * May be null when the system has no default printer; getActualPrinterName then yields the
     * text "null".
     */
    private PrintService actualPrintService = null;
    /**
     * When null, no tray attribute is added to test print jobs.
     */
    private MediaTray actualMediaTray = null;

    public PrintingService() {
        this.actualPrintService = PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Returns the string "null" rather than a null reference, so the result can always be logged
     * or shown.
     */
    public String getActualPrinterName() {
        return this.actualPrintService != null ? this.actualPrintService.getName() : "null";
    }

    /**
     * Queries the system default afresh on each call, independently of the selected service.
     */
    public String getDefaultPrinterName() {
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        if (printService != null) {
            return printService.getName();
        } else {
            return "null";
        }
    }

    public void listLocalPrintersDump() {
        logger.info("Dump de la configuration des imprimantes :");

        PrintService defServ = PrintServiceLookup.lookupDefaultPrintService();
        logger.info("Default PrintService: " + defServ);

        // The first loop sits outside the try, so only the detailed second pass below has its
        // errors caught.
        PrintService[] serv = PrintServiceLookup.lookupPrintServices(null, null);

        if (serv.length == 0)
            logger.info("no PrintService  found");
        else
            logger.info("number of Services " + serv.length);

        for (int i = 0; i < serv.length; i++) {
            PrintServiceAttributeSet psa = serv[i].getAttributes();
            logger.info("printer name " + (i + 1) + " " + psa.get(PrinterName.class));
            logger.info("accepting " + psa.get(PrinterIsAcceptingJobs.class));
        }

        logger.info("Liste des imprimantes déclarées en local :");
        try {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            // Lecture de la liste des imprimantes locales
            for (int i = 0; i < services.length; i++) {
                logger.info(services[i].getName());
                DocFlavor[] dfs = services[i].getSupportedDocFlavors();
                for (int j = 0; j < dfs.length; j++) {
                    DocFlavor df = dfs[j];
                    String mime = df.getMimeType();
                    // Each flavor is rechecked with isDocFlavorSupported against the same service
                    // that reported it.
                    if (!services[i].isDocFlavorSupported(df))
                        logger.error(" - " + mime + " no support");
                    else {
                        logger.info(" - " + mime + " support OK");
                    }
                }
                logger.info("Attributs disponibles supportés");
                // getSupportedAttributeValues returns Object, so the cast relies on the Media
                // category yielding a Media array.
                Media[] med = (Media[]) services[i].getSupportedAttributeValues(Media.class, null, null);
                for (int k = 0; k < med.length; k++) {
                    logger.info("Attribute: " + med[k].getClass() + " - Value: " + med[k].getValue());
                }
            }
        } catch (Exception e) {
            logger.error(ERREUR + e.getMessage());
        }
    }

    public List<PrintService> listPrintServices() {
        PrintService[] printServices;
        try {
            printServices = PrintServiceLookup.lookupPrintServices(null, null);
            // On success the caller gets a modifiable copy; on failure it gets
            // Collections.emptyList, which cannot be modified.
            return new ArrayList<PrintService>(Arrays.asList(printServices));
        } catch (Exception e) {
            logger.error(ERREUR + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Builds one Printer per service, filling in its name and its tray names; with no services it
     * logs a warning and returns an empty, modifiable list.
     */
    public List<Printer> listPrinters() {
        List<PrintService> printServices = this.listPrintServices();
        List<Printer> printers = new ArrayList<>();
        if (!printServices.isEmpty()) {
            for (PrintService printService : printServices) {
                Printer printer = new Printer();
                printer.setName(printService.getName());
                logger.info(printer.getName());
                printer.setMedias(listMediaTray(printService));
                printers.add(printer);
            }
        } else {
            logger.warn("Aucune imprimante détectée");
            return printers;
        }
        return printers;
    }

    public List<String> listMediaTray(PrintService printService) {
        List<String> trays = new ArrayList<>();
        Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
        for (int k = 0; k < med.length; k++) {
            // Keeps only tray entries among the Media values and drops other kinds, in the order
            // the service reports them.
            if (med[k] instanceof MediaTray) {
                MediaTray tray = (MediaTray) med[k];
                trays.add(tray.toString());
            }
        }
        return trays;
    }

    public MediaTray getMediaTrayByIndex(int index) {
        return PrintingService.getMediaTrayByIndex(this.getActualPrintService(), index);
    }

    /**
     * index counts trays only, skipping other Media kinds. Example: for values [size A, tray top,
     * size B, tray manual], index 0 gives top and index 1 gives manual. A null service, negative
     * index or index past the last tray returns null.
     */
    public static MediaTray getMediaTrayByIndex(PrintService printService, int index) {
        MediaTray mediaTray = null;
        if (printService != null) {
            Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
            int cpt = 0;
            for (int k = 0; k < med.length; k++) {
                if (med[k] instanceof MediaTray) {
                    if (cpt == index) {
                        mediaTray = (MediaTray) med[k];
                        break;
                    }
                    cpt++;
                }
            }
        }
        return mediaTray;
    }

    public static MediaTray getMediaTrayByValue(PrintService printService, int value) {
        MediaTray mediaTray = null;
        if (printService != null) {
            Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
            for (int k = 0; k < med.length; k++) {
                if (med[k] instanceof MediaTray) {
                    // Compares the attribute's integer value and returns the first tray that
                    // matches.
                    if (med[k].getValue() == value) {
                        mediaTray = (MediaTray) med[k];
                        break;
                    }
                }
            }
        }
        return mediaTray;
    }

    public static MediaTray getMediaTrayByName(PrintService printService, String name) {
        MediaTray mediaTray = null;
        if (printService != null) {
            Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
            for (int k = 0; k < med.length; k++) {
                if (med[k] instanceof MediaTray) {
                    // The comparison ignores case and uses toString, so names produced by
                    // listMediaTray can be passed back in here.
                    if (med[k].toString().equalsIgnoreCase(name)) {
                        mediaTray = (MediaTray) med[k];
                        break;
                    }
                }
            }
        }
        return mediaTray;
    }

    public void printTestPostscriptDocument() {
        logger.info("Test d'impression de fichier postscript :");
        PrintService ps;
        Doc doc;
        DocPrintJob pj;
        File f = null;
        FileInputStream fis = null;

        try {
            ps = this.getActualPrintService();

            // Relative path, resolved against the process working directory.
            f = new File("wheel.eps");
            doc = new SimpleDoc(fis = new FileInputStream(f), DocFlavor.INPUT_STREAM.POSTSCRIPT, null);

            HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
            attr.add(new Copies(1));
            attr.add(new JobName("wheel.eps", null));

            if (this.getActualMediaTray() != null) {
                attr.add(getActualMediaTray());
            }

            pj = ps.createPrintJob();
            pj.print(doc, attr);

        } catch (Exception e) {
            // A missing file, a null selected service or a rejected job is only logged.
            logger.error(ERREUR + e.getMessage());
        } finally {
            // Runs whether or not printing succeeded; fis is still null if the file could not be
            // opened.
            IOUtils.closeQuietly(fis);
        }
    }

    public void printTestPngDocument() {
        logger.info("Test d'impression de fichier PNG :");
        PrintService ps;
        Doc doc;
        DocPrintJob pj;
        File f = null;
        FileInputStream fis = null;

        try {
            ps = this.getActualPrintService();

            f = new File("test.png");
            // Same flow as the PostScript test but with a PNG flavor, and the job name is taken
            // from the file name.
            doc = new SimpleDoc(fis = new FileInputStream(f), DocFlavor.INPUT_STREAM.PNG, null);

            HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
            attr.add(new Copies(1));
            attr.add(new JobName(f.getName(), null));

            if (this.getActualMediaTray() != null) {
                attr.add(this.getActualMediaTray());
            }

            pj = ps.createPrintJob();
            pj.print(doc, attr);

        } catch (Exception e) {
            logger.error(ERREUR + e.getMessage());
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public PrintService getActualPrintService() {
        return actualPrintService;
    }

    /**
     * No check is made here; null is accepted, and the test prints then fail and log an error.
     */
    public void setActualPrintService(PrintService actualPrintService) {
        this.actualPrintService = actualPrintService;
    }

    public MediaTray getActualMediaTray() {
        return actualMediaTray;
    }

    public void setActualMediaTray(MediaTray actualMediaTray) {
        this.actualMediaTray = actualMediaTray;
    }
}
