/*
 * Loads a PDF from bytes with PDFBox and prints it through java.awt.print. The first page's media
 * box and rotation set the paper size and, when none is given, the orientation for every page. The
 * paper is either the document's own size or a fixed size, with no margins in both cases. A Book
 * repeats one PDFPrintable and PageFormat over all pages, the printer is found by name or falls
 * back to the default, and an optional media tray goes in as a request attribute. Failures are
 * logged, not thrown, and a loaded document is closed on every path.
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

	public static void printJob(String printer, String media, byte[] document, String jobname, boolean useDocumentPageSize, Integer density, Integer orientation, boolean swapDimensions) {
		PDDocument pdDocument;
		try {
			// Load failures log and return before the try/finally, since there is no document to
			// close yet.
			pdDocument = PDDocument.load(document);
		} catch (InvalidPasswordException e) {
			logger.error("Le document est chiffré par un mot de passe", e);
			return;
		} catch (IOException e) {
			logger.error("Erreur d'entrée/sortie à la lecture du document", e);
			return;
		}

		try {

			// An empty document is not printed, and the finally block still closes it.
			if (pdDocument.getNumberOfPages() < 1) {
				logger.info("Le document est vide");
				return;
			}

			if (jobname == null) {
				// A missing job name falls back to a system property, which itself defaults to a
				// fixed name.
				jobname = System.getProperty("reflex.mels.print.defaultJobName", "MyEasyOptic");
			}
			// Only the first page is measured, so every page is printed on paper of this size.
			float pdfPageWidth = pdDocument.getPage(0).getMediaBox().getWidth();
			float pdfPageHeight = pdDocument.getPage(0).getMediaBox().getHeight();

			logger.info(String.format("Création de la tâche d'impression %s. Imprimante : %s, bac d'alimentation\u00a0: %s, dimensions A4 forcées\u00a0: %b, dpi: %d, orientation: %d, inversion des dimensions\u00a0: %b",
					new Object[] { jobname, printer, media, !useDocumentPageSize, density, orientation, swapDimensions }));

			PrinterJob printerJob = PrinterJob.getPrinterJob();
			// Nom du job
			printerJob.setJobName(jobname);

			// Format de la page
			PageFormat pageFormat = printerJob.defaultPage();
			Paper paper = new Paper();

			// Format du papier
			if (useDocumentPageSize) {
				if (swapDimensions) {
					paper.setSize(pdfPageHeight, pdfPageWidth);
				} else {
					paper.setSize(pdfPageWidth, pdfPageHeight);
				}
				// The imageable area covers the whole sheet, replacing the margins a new Paper has
				// by default, so content near the edges is not clipped.
				paper.setImageableArea(0.0D, 0.0D, paper.getWidth(), paper.getHeight());
			} else {
				// A fixed size in the 1/72-inch units Paper uses, which the log above reports as
				// forced A4 dimensions.
				paper.setSize(594.936D, 841.536D);
				paper.setImageableArea(0.0D, 0.0D, paper.getWidth(), paper.getHeight());
			}

			// Orientation : si non spécifiée, elle est déduite de la rotation
			// de la première page, sinon celle demandée
			if (orientation == null) {
				int rotation = pdDocument.getPage(0).getRotation();
				// A first page rotated 90 or 270 degrees gives landscape, and any other rotation,
				// such as 0 or 180, gives portrait.
				if ((rotation == 90) || (rotation == 270)) {
					pageFormat.setOrientation(PageFormat.LANDSCAPE);
				} else {
					pageFormat.setOrientation(PageFormat.PORTRAIT);
				}
			} else {
				pageFormat.setOrientation(orientation.intValue());
			}

			pageFormat.setPaper(paper);

			// Builds a printable which can be Printed by Java
			PDFPrintable printable;
			if (density != null) {
				// With a density, pages use actual-size scaling and that density; without one, the
				// PDFPrintable defaults apply.
				printable = new PDFPrintable(pdDocument, Scaling.ACTUAL_SIZE, true, density.intValue());
			} else {
				printable = new PDFPrintable(pdDocument);
			}

			// Builds a book for the current printer job
			Book book = new Book();
			// One printable and format cover every page, and the printable picks the PDF page from
			// the index the job passes.
			book.append(printable, pageFormat, pdDocument.getNumberOfPages());
			printerJob.setPageable(book);

			logger.info("Envoi de la tâche à l'imprimante");

			try {
				PrintService printService = null;
				if (printer != null) {
					PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);

					for (int i = 0; i < printServices.length; i++) {
						logger.info("printServices[i]=" + printServices[i].getName());
						// Names match case-insensitively and the first match wins; with no printer
						// name or no match, the default service is used below.
						if (printServices[i].getName().equalsIgnoreCase(printer)) {
							printService = printServices[i];
							logger.info("printService=" + printService);
							break;
						}
					}
				}

				if (printService == null) {
					logger.info("Avant lookupDefaultPrintService");
					printService = PrintServiceLookup.lookupDefaultPrintService();
					logger.info("Après lookupDefaultPrintService");
				}

				if (printService == null) {
					logger.error("Il n'y a pas d'imprimante par défaut.");
					return;
				}
				HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				if (media != null) {
					// The tray is added only when the lookup returns one, so an unknown tray name
					// prints with no tray attribute.
					MediaTray mediaTray = PrintingService.getMediaTrayByName(printService, media);
					if (mediaTray != null) {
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
				// Printer errors are logged and not rethrown, so callers get no sign that printing
				// failed.
				logger.error("PrinterException", e);
			}
		} finally {
			IOUtils.closeQuietly(pdDocument);
		}

	}

}
