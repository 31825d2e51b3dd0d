/*
 * Loads PDF bytes held in a buffer with PDFBox and sends every page to a printer through the Java
 * print API. The caller builds the job with a printer name and an optional tray name, stores the
 * document with setDocument, and then calls printJob. printJob sets a fixed paper size, takes the
 * orientation from the first page, picks the named print service or the default one, and adds the
 * tray when one is found. Failures are logged and never thrown to the caller.
 */
package com.sollanor.print;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPrintable;

public class PdfBoxPrintJob {
	private final Logger logger = Logger.getLogger(PdfBoxPrintJob.class);
	private String printer;
	private String media;
	/**
	 * Raw PDF bytes. The buffer must be array-backed, and its whole backing array is parsed,
	 * ignoring position and limit.
	 */
	private ByteBuffer document;
	private String jobName = "MyEasyOptic";

	public PdfBoxPrintJob(String printer, String media) {
		this.printer = printer;
		this.media = media;
	}

	/**
	 * Once the load succeeds, the finally block closes the PDDocument on every path, including the
	 * empty-document and no-printer returns.
	 */
	public void printJob(){
		PDDocument document;
		try {
			document = PDDocument.load(this.document.array());
		} catch (InvalidPasswordException e) {
			logger.error("InvalidPasswordException", e);
			return;
		} catch (IOException e) {
			logger.error("IOException", e);
			return;
		}
		try{
			// A zero-page document returns here, which keeps the page 0 lookup below from failing.
			if (document.getNumberOfPages() < 1) {
				logger.info("Empty document. Nothing to print.");
				return;
			}

			// The size of the first page determines the orientation
			float width = document.getPage(0).getMediaBox().getWidth();
			float height = document.getPage(0).getMediaBox().getHeight();

			// Create PDF Print Page
			logger.info("Create PDF Print Page");
			
			// Create Print Job
			logger.info("Create Print Job");
			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setJobName(jobName);
			PageFormat pageFormat = printJob.defaultPage();
			Paper paper = new Paper();
			// Paper size in points
			paper.setSize(594.936, 841.536);
			// Zero borders make the imageable area cover the whole sheet.
			int borderWidth = 0;
			int borderHeight = 0;
			paper.setImageableArea(0, 0, paper.getWidth() - borderWidth, paper.getHeight() - borderHeight);

			pageFormat.setPaper(paper);

			// For example, a first page 842 wide and 595 high prints landscape, while equal sides
			// fall through to portrait.
			if (width > height) {
				// Print out as landscape!
				pageFormat.setOrientation(PageFormat.LANDSCAPE);
			} else {
				// Print out as portrait!
				pageFormat.setOrientation(PageFormat.PORTRAIT);
			}

			// Paint the content of the PDF to the new Print Page
			Book book = new Book();

			// Insert content into book
			book.append(new PDFPrintable(document), pageFormat, document.getNumberOfPages());
			// The Book gives every page the single pageFormat, so all pages take the first page's
			// orientation.
			printJob.setPageable(book);

			// Init print process
			logger.info("Send print job to printer");
			try {
				// Use the requested printer if found, otherwise the default one
				PrintService printService = null;
				// The name match ignores case and the first match wins. A null name or no match
				// falls through to the default service.
				if (printer != null) {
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
				if (printService == null) {
					logger.info("Avant lookupDefaultPrintService");
					printService = PrintServiceLookup.lookupDefaultPrintService();
					logger.info("Après lookupDefaultPrintService");
				}
				// When no service matches and no default exists, the method returns without
				// printing.
				if (printService == null) {
					logger.error("Il n'y a pas d'imprimante par défaut.");
					return;
				}
				HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				// The tray attribute is added only when the lookup returns one; otherwise the job
				// prints without a tray request.
				if (media!=null){
					MediaTray mediaTray = PrintingService.getMediaTrayByName(printService, media);
					if (mediaTray!=null){
						attr.add(mediaTray);
						logger.info("attr.add(mediaTray) : " + mediaTray.toString());
					}
				}
				logger.info("printService.getName()=" + printService.getName());
				for (Attribute attribute : attr.toArray()) {
					logger.info("  attribute.getName()=" + attribute.getName());
				}

				printJob.setPrintService(printService);
				printJob.print(attr);
			} catch (PrinterException e) {
				logger.error("PrinterException", e);
				return;
			}
		} finally {
			try {
				document.close();
			} catch (IOException e) {
				logger.error("IOException", e);
				return;
			}
		}
	}
	public ByteBuffer getDocument() {
		return document;
	}
	public void setDocument(ByteBuffer document) {
		this.document = document;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
