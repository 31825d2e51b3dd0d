/*
 * Wraps the Java Print Service API around one current printer and an optional current tray, which
 * start as the system default printer and no tray. Lookup methods enumerate local print services,
 * map them to Printer objects that carry tray names, and find a tray of a service by its position
 * among the trays, by its integer value or by its name. The two test methods send a fixed file
 * from the working directory to the current printer, and add the current tray when one is set. The
 * static tray lookups are public, so other classes can pick a tray by the names listed here.
 */
package com.sollanor.print;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

	/**
	 * Current target printer. It is null when the system reports no default printer, and the name
	 * getter and both test prints need it to be non-null.
	 */
	private PrintService actualPrintService = null;
	/**
	 * Optional tray that is added to test print jobs; while it is null, no tray attribute is sent.
	 */
	private MediaTray actualMediaTray = null;

	public PrintingService() {
		// imprimante par défaut unique
		this.actualPrintService = PrintServiceLookup.lookupDefaultPrintService();
	}

	/**
	 * Requires a current print service. The constructor sets it from the default printer, which
	 * may be absent.
	 */
	public String getActualPrinterName() {
		return this.actualPrintService.getName();
	}

	/**
	 * Looks up the default again instead of using the current service. When there is no default it
	 * returns the text "null", so callers always get a string.
	 */
	public String getDefaultPrinterName() {
		PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
		if (printService != null) {
			return printService.getName();
		} else
			return "null";
	}

	/**
	 * Logs, for diagnosis only, the default service, the number of services, and each service's
	 * name and whether it accepts jobs. It then logs each service's document flavors and all its
	 * supported Media values; nothing is returned or stored.
	 */
	public void listLocalPrintersDump() {
		this.logger.info("Dump de la configuration des imprimantes :");

		PrintService defServ = PrintServiceLookup.lookupDefaultPrintService();
		this.logger.info("Default PrintService: " + defServ);

		PrintService[] serv = PrintServiceLookup.lookupPrintServices(null, null);

		if (serv.length == 0) {
			this.logger.info("no PrintService  found");
		} else {
			this.logger.info("number of Services " + serv.length);
		}

		for (int i = 0; i < serv.length; i++) {
			PrintServiceAttributeSet psa = serv[i].getAttributes();
			this.logger.info(("printer name " + (i + 1) + " " + psa.get(PrinterName.class)));
			this.logger.info("accepting " + psa.get(PrinterIsAcceptingJobs.class));
		}

		// Only this second pass is guarded: an exception here is logged and ends the dump, while
		// the first pass does not catch anything.
		try {
			this.logger.info("Liste des imprimantes déclarées en local :");
			PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
			for (int i = 0; i < services.length; i++) {
				this.logger.info(services[i].getName());
				DocFlavor[] dfs = services[i].getSupportedDocFlavors();
				for (int j = 0; j < dfs.length; j++) {
					DocFlavor df = dfs[j];
					String mime = df.getMimeType();
					// The flavors come from the service's own list, so the error branch only logs
					// when the service contradicts that list.
					if (!services[i].isDocFlavorSupported(df)) {
						this.logger.error(" - " + mime + " no support");
					} else {
						this.logger.info(" - " + mime + " support OK");
					}
				}
				this.logger.info("Attributs disponibles supportés");
				// Media values mix trays with other kinds such as sizes, so all of them are logged
				// here; listMediaTray keeps only the trays.
				Media[] med = (Media[]) services[i].getSupportedAttributeValues(Media.class, null, null);
				for (int k = 0; k < med.length; k++) {
					this.logger.info("Attribute: " + med[k].getClass() + " - Value: " + med[k].getValue());
				}
			}
		} catch (Exception e) {
			this.logger.error("Erreur: " + e.getMessage());
		}
	}

	/**
	 * Returns null rather than an empty list when the lookup throws, so callers must check for
	 * null, as listPrinters does.
	 */
	public List<PrintService> listPrintServices() {
		List<PrintService> listPrintServices = null;
		try {
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
			listPrintServices = new ArrayList<PrintService>(Arrays.asList(printServices));
		} catch (Exception e) {
			this.logger.error("Erreur: " + e.getMessage());
		}

		return listPrintServices;
	}

	/**
	 * Builds one Printer per service with its name and tray names. The list is empty when no
	 * service exists or when the lookup failed.
	 */
	public List<Printer> listPrinters() {

		List<PrintService> printServices = listPrintServices();

		List<Printer> printers = new ArrayList<Printer>();

		if (printServices != null) {
			Printer printer;
			for (PrintService printService : printServices) {
				printer = new Printer();
				printer.setName(printService.getName());
				printer.setMedias(listMediaTray(printService));
				printers.add(printer);
			}
		}

		return printers;
	}

	/**
	 * The tray names are the toString values that getMediaTrayByName compares without regard to
	 * case, so a name taken from this list finds its tray again.
	 */
	public List<String> listMediaTray(PrintService printService) {
		List<String> trayNames = new ArrayList<String>();
		Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
		for (int k = 0; k < med.length; k++) {
			if (med[k] instanceof MediaTray) {
				MediaTray tray = (MediaTray) med[k];
				trayNames.add(tray.toString());
			}
		}

		return trayNames;
	}

	/**
	 * Same lookup, run on the current print service.
	 */
	public MediaTray getMediaTrayByIndex(int index) {
		return getMediaTrayByIndex(this.getActualPrintService(), index);
	}

	/**
	 * The index counts trays only and skips other Media values. For [size A4, tray X, size Letter,
	 * tray Y], index 0 gives tray X and index 1 gives tray Y. It returns null when the service is
	 * null or when the index is negative or past the last tray.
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
						return mediaTray;
					}
					cpt++;
				}
			}

		}

		return mediaTray;
	}

	/**
	 * Returns the first tray whose integer value equals value; non-tray Media with the same value
	 * are skipped. It returns null when nothing matches or the service is null.
	 */
	public static MediaTray getMediaTrayByValue(PrintService printService, int value) {
		MediaTray mediaTray = null;

		if (printService != null) {
			Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
			for (int k = 0; k < med.length; k++) {
				if (med[k] instanceof MediaTray) {
					if (med[k].getValue() == value) {
						mediaTray = (MediaTray) med[k];
						return mediaTray;
					}
				}
			}
		}

		return mediaTray;
	}

	/**
	 * Compares each tray's toString with name, ignoring case, and returns the first match. It
	 * returns null when no tray matches, when name is null or when the service is null.
	 */
	public static MediaTray getMediaTrayByName(PrintService printService, String name) {
		MediaTray mediaTray = null;

		if (printService != null) {
			Media[] med = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);
			for (int k = 0; k < med.length; k++) {
				if (med[k] instanceof MediaTray) {
					if (med[k].toString().equalsIgnoreCase(name)) {
						mediaTray = (MediaTray) med[k];
						return mediaTray;
					}
				}
			}
		}

		return mediaTray;
	}

	/**
	 * Prints wheel.eps, found relative to the working directory, as one PostScript copy named
	 * after the file. Any failure, including a missing file or no current service, is only logged,
	 * and the stream is closed quietly in every case.
	 */
	public void printTestPostscriptDocument() {
		this.logger.info("Test d'impression de fichier postscript :");
		InputStream in = null;
		try {
			PrintService ps = getActualPrintService();
			File f = new File("wheel.eps");
			in = new FileInputStream(f);
			Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.POSTSCRIPT, null);
			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			attr.add(new Copies(1));
			attr.add(new JobName(f.getName(), null));
			// The tray attribute is optional; without it the job carries only the copy count and
			// the job name.
			if (getActualMediaTray() != null) {
				attr.add(getActualMediaTray());
			}
			DocPrintJob pj = ps.createPrintJob();
			pj.print(doc, attr);
		} catch (Exception e) {
			this.logger.error("Erreur: " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Same steps as the PostScript test, using test.png and the PNG input-stream flavor.
	 */
	public void printTestPngDocument() {
		this.logger.info("Test d'impression de fichier PNG :");
		InputStream in = null;
		try {
			PrintService ps = getActualPrintService();
			File f = new File("test.png");

			in = new FileInputStream(f);
			Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.PNG, null);

			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			attr.add(new Copies(1));
			attr.add(new JobName(f.getName(), null));
			if (getActualMediaTray() != null) {
				attr.add(getActualMediaTray());
			}
			DocPrintJob pj = ps.createPrintJob();
			pj.print(doc, attr);
		} catch (Exception e) {
			this.logger.error("Erreur: " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public PrintService getActualPrintService() {
		return this.actualPrintService;
	}

	public void setActualPrintService(PrintService actualPrintService) {
		this.actualPrintService = actualPrintService;
	}

	public MediaTray getActualMediaTray() {
		return this.actualMediaTray;
	}

	public void setActualMediaTray(MediaTray actualMediaTray) {
		this.actualMediaTray = actualMediaTray;
	}

}
