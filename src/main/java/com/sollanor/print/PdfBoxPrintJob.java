/*
 * Prints a PDF given as bytes through java.awt.print. PDFBox renders the pages through a
 * PDFPrintable, and all pages go into one Book with a single page format taken from the first page
 * or from a fixed A4 size. The printer is found by name, ignoring case, with the system default as
 * fallback, and an optional tray is picked by name through PrintingService. Failures are logged
 * and the method returns; once the document is loaded, it is closed on every path.
 */
package com.sollanor.print;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

public class PdfBoxPrintJob {

	private static final Logger logger = Logger.getLogger(PdfBoxPrintJob.class);

	/**
	 * Envoie un document à l'impression. Cette méthode implémente la gestion générique des fichiers PDF par
	 * une spolliation en images et l'envoi de celles-ci par le mécanisme JAVA d'impression
	 */
	public static void printJob(String printer, String media, byte[] document, String jobname, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions)
	{
		PDDocument pdDocument;
		try {
			// A load failure returns before the try below, since nothing needs closing yet.
			pdDocument = PDDocument.load(document);
		}
		catch (InvalidPasswordException e) {
			logger.error("Le document est chiffré par un mot de passe", e);
			return;
		}
		catch (IOException e) {
			logger.error("Erreur d'entrée/sortie à la lecture du document", e);
			return;
		}

		try {
			// Un document sans page n'est pas imprimé
			if (0 < pdDocument.getNumberOfPages())
			{
				if (null == jobname) {
					// When set, the system property overrides the built-in fallback job name.
					jobname = System.getProperty("reflex.mels.print.defaultJobName", "MyEasyOptic");
				}
				// Only the first page's media box is read, so in a document with mixed sizes every
				// page prints on paper sized for the first page.
				float pdfPageWidth = pdDocument.getPage(0).getMediaBox().getWidth();
				float pdfPageHeight = pdDocument.getPage(0).getMediaBox().getHeight();
				logger.info(
						String.format("Création de la tâche d'impression %s. Imprimante : %s, bac d'alimentation\u00a0: %s, dimensions A4 forcées\u00a0: %b, dpi: %d, orientation: %d, inversion des dimensions\u00a0: %b", 
								jobname, printer, media, ! useDocumentPageSize, density, orientation, swapDimensions));
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setJobName(jobname);

				// L'unité est le point : 72 points pour un pouce
				PageFormat pageFormat = printerJob.defaultPage();

				Paper paper = new Paper();
				if (useDocumentPageSize)
				{
					// Swapping turns, for example, a 600 by 800 point page into 800 by 600 paper.
					if (swapDimensions) {
						paper.setSize(pdfPageHeight, pdfPageWidth);
					}
					else
					{
						paper.setSize(pdfPageWidth, pdfPageHeight);
					}
					// The imageable area covers the whole paper, so no margins are reserved.
					paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
				}
				else
				{
					// A4 : largeur = 594.936, hauteur = 841.536
					paper.setSize(594.936, 841.536);
					paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());			
				}

				if (null == orientation) {
					// With no explicit orientation, a first page rotated by 90 or 270 degrees
					// selects landscape; every other rotation, including 180, selects portrait.
					int rotation = pdDocument.getPage(0).getRotation();
					if (rotation == 90 || rotation == 270) {
						pageFormat.setOrientation(PageFormat.LANDSCAPE); // Paysage
					}
					else {
						pageFormat.setOrientation(PageFormat.PORTRAIT); // Portrait
					}
				}
				else
				{
					pageFormat.setOrientation(orientation.intValue()); // PageFormat.LANDSCAPE (0), PORTRAIT (1) ou REVERSE_LANDSCAPE (2)
				}

				pageFormat.setPaper(paper);

				PDFPrintable printable;
				// With a density, pages are drawn at actual size using that value as the rendering
				// resolution; otherwise PDFPrintable's defaults apply.
				if (null == density) {
					printable = new PDFPrintable(pdDocument);
				}
				else
				{
					printable = new PDFPrintable(pdDocument, Scaling.ACTUAL_SIZE, true, density.intValue());
				}

				Book book = new Book();
				// append all pages
				book.append(printable, pageFormat, pdDocument.getNumberOfPages());

				printerJob.setPageable(book);

				logger.info("Envoi de la tâche à l'imprimante");
				try {
					PrintService printService = null;
					// Names are compared ignoring case; a name with no match falls back to the
					// default printer, the same as a null name.
					if (null != printer) {
						PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
						for (int i = 0; i < printServices.length; i++) {
							logger.info("printServices[i]=" + printServices[i].getName());
							if (printServices[i].getName().equalsIgnoreCase(printer)) {
								printService = printServices[i];
								logger.info("printService=" + printService);
								break;
							}
						}
					}
					if (null == printService) {
						logger.info("Avant lookupDefaultPrintService");
						printService = PrintServiceLookup.lookupDefaultPrintService();
						logger.info("Après lookupDefaultPrintService");
					}
					if (null == printService) {
						logger.error("Il n'y a pas d'imprimante par défaut.");
						return;
					}
					HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
					// A tray name that the service does not list is ignored, and the job is sent
					// without a tray attribute.
					if (null != media) {
						MediaTray mediaTray = PrintingService.getMediaTrayByName(printService, media);
						if (null != mediaTray) {
							attr.add(mediaTray);
							logger.info("attr.add(mediaTray) : " + mediaTray.toString());
						}
					}
					logger.info("printService.getName()=" + printService.getName());
					for (Attribute attribute : attr.toArray()) {
						logger.info("  attribute.getName()=" + attribute.getName());
					}
					printerJob.setPrintService(printService);
					printerJob.print(attr);
				} catch (PrinterException e) {
					logger.error("PrinterException", e);
					return;
				}
			}
			else
			{
				logger.info("Le document est vide");
			}
		}
		finally
		{
			IOUtils.closeQuietly(pdDocument);
		}
	}

}
