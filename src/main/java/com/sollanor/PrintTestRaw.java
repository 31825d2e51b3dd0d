/*
 * Test entry point that sends raw label data to a printer: main passes either the first
 * command-line argument or two fixed file URLs to MyAction.onRawFilePrint, naming the GKTEST
 * printer each time. The rest of the class builds EPL and ZPL command strings in memory. rawPrint
 * looks up a print service by partial name and spools a string's bytes to it, letting the service
 * sense the format.
 */
package com.sollanor;

import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;

public class PrintTestRaw {

    private static final String eltron = "ZDesigner TLP 2844";
    private static final String zebra = "ZDesigner GK420t2";
    private static final String zebraTest = "GKTEST";

    public static void main(String[] args) throws IOException {
        String version = "version test";

        MyTrayIcon myTrayIcon = new MyTrayIcon(version);
        MyAction myAction = new MyActionImpl(myTrayIcon, version, null);

        // With an argument, only that one reference is printed; otherwise both fixed files are
        // sent, the .zpl file before the .epl file.
        if (args.length > 0) {
            myAction.onRawFilePrint(args[0], zebraTest, null, null);
        } else {
            myAction.onRawFilePrint("file:m:/workspace-2016/pms-server/tmp/Etiquette.raw.zpl", zebraTest, null, null);
            myAction.onRawFilePrint("file:m:/workspace-2016/pms-server/tmp/Etiquette.raw.epl", zebraTest, null, null);
        }

    }

    /**
     * Each EPL example opens with an N line and closes with a P1 line, with the label's command
     * lines in between.
     */
    private static String getEplExample1() {
        StringBuilder sb = new StringBuilder();
        sb.append("N\n");
        sb.append("A50,0,0,1,1,1,N,\"Example 1\"\n");
        sb.append("A50,50,0,2,1,1,N,\" 2 Example 2\"\n");
        sb.append("A50,100,0,3,1,1,N,\"3 Example 3\"\n");
        sb.append("A50,150,0,4,1,1,N,\"4 Example 4\"\n");
        sb.append("A150,200,0,5,1,1,N,\"5 EXAMPLE 5\"\n");
        sb.append("A50,300,0,3,2,2,R,\"6 Example 6\"\n");
        sb.append("P1\n");
        return sb.toString();
    }

    private static String getEplExample2() {
        StringBuilder sb = new StringBuilder();
        sb.append("N\n");
        sb.append("B10,10,0,3,3,7,200,B,\"998152-001\"\n");
        sb.append("P1\n");
        return sb.toString();
    }

    private static String getEplExample3() {
        StringBuilder sb = new StringBuilder();
        sb.append("N\n");
        sb.append("A150,300,0,1,1,1,N,\"XYUZ\"\n");
        sb.append("P1\n");
        return sb.toString();
    }

    /**
     * fontVal is inserted into the ^A font line and into the text of both fields, all wrapped
     * between the ^XA and ^XZ lines.
     */
    private static String getFluxZpl(int fontVal) {
        StringBuilder sb = new StringBuilder();
        sb.append("^XA\n");
        sb.append("^FO150,25\n");
        sb.append("^AAN," + fontVal + ",50" + "\n");
        sb.append("^FD --||| " + fontVal + " GUIDE TO ^FS" + "\n");
        sb.append("^FO20,50\n");
        sb.append("^FD --AAN " + fontVal + " GUIDE TO " + fontVal + " ^FS" + "\n");
        sb.append("^XZ\t\t\n");
        return sb.toString();
    }

    /**
     * Matching ignores case and works on substrings, so "gktest" matches any service whose name
     * contains it. The loop stops at the first hit in the order lookupPrintServices gives, and the
     * method returns null when nothing matches.
     */
    public static PrintService findPrintService(String printerName) {
        printerName = printerName.toLowerCase();

        PrintService service = null;

        // Get array of all print services
        PrintService[] services = PrinterJob.lookupPrintServices();

        // Retrieve a print service from the array
        for (int index = 0; service == null && index < services.length; index++) {
            if (services[index].getName().toLowerCase().indexOf(printerName) >= 0) {
                service = services[index];
            }
        }

        // Return the print service
        return service;
    }

    private static void rawPrint(String flux) {

        try {
            PrintService service = findPrintService(eltron);

            System.out.println("Printer online: " + service);

            DocPrintJob job = service.createPrintJob();
            // getBytes without a charset uses the platform default encoding, so how any non-ASCII
            // text in flux is sent depends on the host.
            InputStream is = new ByteArrayInputStream(flux.getBytes());
            // What kind of document to print
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
            // AUTOSENSE leaves it to the print service to work out the data format from the bytes
            // themselves.
            Doc document = new SimpleDoc(is, flavor, null);

            job.print(document, null);

            is.close();

            System.out.println("Printing Done!!");

        } catch (Exception e) {
            // Any failure, including findPrintService returning null for the eltron name, ends
            // here with only a stack trace printed.
            e.printStackTrace();
        }
    }

    private void logdebug(String log) {
        System.out.println(log);
    }
}
