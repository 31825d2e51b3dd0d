package com.sollanor;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test JUnit pour l'impression de fichiers PDF
 */
public class PrintTest {

	private static MyAction myAction;
	private static String printer = null;

	/**
	 * Runs once before all tests in the class, not before each test.
	 */
	@BeforeClass
	public static void setUp() throws IOException {
		final String version="version test";
		final MyTrayIcon myTrayIcon=new MyTrayIcon(version);
		myAction = new MyActionImpl(myTrayIcon, version, null);
		// Resets the shared printer so that every test without its own printer name passes null.
		printer = null;
	}
	
	/**
	 * Nothing is asserted, so each test fails only if onPdfFilePrint throws.
	 */
	@Test
	public void testPrintA4Grille5mm() {
		myAction.onPdfFilePrint("file:src/test/A4-grille-5mm.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintA4Paysage() {
		myAction.onPdfFilePrint("file:src/test/A4-paysage.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintCasPdf13() {
		myAction.onPdfFilePrint("file:src/test/CAS-PDF-13.pdf", printer, null, null, false, null, null,false);
	}

	@Test
	public void testPrintCreditcardCarteDeVueRectoItext() {
		// This local variable shadows the static field, so only this call targets the named card
		// printer. The following card tests do the same.
		final String printer="Zebra ZC100 USB Card Printer";
		myAction.onPdfFilePrint("file:src/test/creditcard-cartedevue-recto-itext.pdf", printer, null, null, false, null, null,false);
	}
	

	@Test
	public void testPrintCreditcardCarteDeVueVersoItext() {
		final String printer="Zebra ZC100 USB Card Printer";
		myAction.onPdfFilePrint("file:src/test/creditcard-cartedevue-verso-itext.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintCreditcardCr80Template() {
		final String printer="Zebra ZC100 USB Card Printer";
		myAction.onPdfFilePrint("file:src/test/creditcard-cr80-template.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintCreditcardTestItext() {
		final String printer="Zebra ZC100 USB Card Printer";
		myAction.onPdfFilePrint("file:src/test/creditcard-test-itext.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintEtiquettesCourrier() {
		myAction.onPdfFilePrint("file:src/test/etiquettes_courrier.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintEtiquettesHelvetica() {
		myAction.onPdfFilePrint("file:src/test/etiquettes_helvetica.pdf", printer, null, null, false, null, null,false);
	}
	
	@Test
	public void testPrintEtiquettesTimenewroman() {
		myAction.onPdfFilePrint("file:src/test/etiquettes_timenewroman.pdf", printer, null, null, false, null, null,false);
	}

	@Test
	public void testPrintFicheAtelierHauteLisibilite() {
		myAction.onPdfFilePrint("file:src/test/Fiche atelier - haute lisibilité.pdf", printer, null, null, false, null, null,false);
	}

	@Test
	public void testPrintPdf12Sample() {
		myAction.onPdfFilePrint("file:src/test/pdf-1.2-sample.pdf", printer, null, null, false, null, null,false);
	}

}
