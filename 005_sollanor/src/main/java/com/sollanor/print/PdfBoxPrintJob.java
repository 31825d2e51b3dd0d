/*
 * Prints a PDF held in a byte buffer using PDFBox and the Java print API. setDocument must be
 * called before printJob. printJob loads the document and gives up on an empty one. It lays every
 * page out on a borderless A4 sheet whose orientation is taken from the first page's rotation. It
 * then picks the printer named in the constructor (or the default printer), optionally adds a
 * media tray, and prints. The document is closed on every path once it has been loaded.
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
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPrintable;

public class PdfBoxPrintJob {

  private final Logger logger = Logger.getLogger(PdfBoxPrintJob.class);

  private String printer;
  private String media;
  private ByteBuffer document;
  private String jobName = "MyEasyOptic";

  public PdfBoxPrintJob(String printer, String media) {
    this.printer = printer;
    this.media = media;
  }

  public void printJob() {

    PDDocument pdf;

    try {
      // array() hands over the whole backing array, ignoring position and limit, and needs a heap
      // buffer.
      pdf = PDDocument.load(document.array());
    } catch (InvalidPasswordException e) {
      logger.error("InvalidPasswordException", e);
      return;
    } catch (IOException e) {
      logger.error("IOException", e);
      return;
    }

    if (pdf.getNumberOfPages() < 1) {
      logger.info("Empty document. Nothing to print.");
      try {
        pdf.close();
      } catch (IOException e) {
        logger.error("IOException", e);
      }
      return;
    }

    // Only the first page's rotation is read, and the resulting orientation applies to every page
    // of the book.
    int rotation = pdf.getPage(0).getRotation();
    
    logger.info("Create PDF Print Page");
    logger.info("Create Print Job");
    PrinterJob printerJob = PrinterJob.getPrinterJob();
    printerJob.setJobName(jobName);

    Book book = new Book();
 
    PageFormat pageFormat = printerJob.defaultPage();
    
    final double PAGESIZE_A4_WIDTH = 594.936;
    final double PAGESIZE_A4_HEIGHT = 841.536;

    Paper paper = new Paper();
    paper.setSize(PAGESIZE_A4_WIDTH, PAGESIZE_A4_HEIGHT);

    // zone imprimable : toute la feuille, sans marge
    paper.setImageableArea(0, 0, paper.getWidth(),  paper.getHeight());
    pageFormat.setPaper(paper);
    // A page rotated by 90 or 270 degrees prints in landscape, and any other rotation prints in
    // portrait.
    if ((rotation==90) || (rotation==270) )
    {
      pageFormat.setOrientation(PageFormat.LANDSCAPE);
    } else pageFormat.setOrientation(PageFormat.PORTRAIT);

    // One page format and one PDFPrintable cover all pages of the document.
    book.append(new PDFPrintable(pdf), pageFormat, pdf.getNumberOfPages());
    printerJob.setPageable(book);

    logger.info("Send print job to printer");
    
    try {
      PrintService printService = null;
      if (printer != null) {
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (int i = 0; i < printServices.length; i++) {
          logger.info("printServices[i]=" + printServices[i].getName());
          // Names are matched ignoring case; the first match wins.
          if (printServices[i].getName().equalsIgnoreCase(printer)) {
            printService = printServices[i];
            logger.info("printService=" + printService);
            break;
          }
        }
      }

      // This runs when no printer was given or no installed printer had the given name.
      if (printService == null) {
        logger.info("Avant lookupDefaultPrintService");
        printService = PrintServiceLookup.lookupDefaultPrintService();
        logger.info("Après lookupDefaultPrintService");
      }

      if (printService == null) {
        logger.error("Il n'y a pas d'imprimante par défaut.");
        // Returning here still runs the finally block, so the document is closed.
        return;
      }

      PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();

      if (media != null) {
        // If the named tray is not found, the job is sent without a tray attribute.
        MediaTray mediaTray = PrintingService.getMediaTrayByName(printService, media);
        if (mediaTray != null) {
          attr.add(mediaTray);
          logger.info("attr.add(mediaTray) : " + mediaTray.toString());
        }
      }

      logger.info("printService.getName()=" + printService.getName());
      Attribute[] attributes = attr.toArray();
      for (Attribute attribute : attributes) {
        logger.info("  attribute.getName()=" + attribute.getName());
      }

      printerJob.setPrintService(printService);

      // The attribute set holds at most the tray.
      printerJob.print(attr);

    } catch (PrinterException e) {
      logger.error("PrinterException", e);
    } finally {
      try {
        pdf.close();
      } catch (IOException e) {
        logger.error("IOException", e);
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
