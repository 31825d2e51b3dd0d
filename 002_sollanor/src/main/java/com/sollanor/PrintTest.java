/*
 * Prints one PDF from src/test by wrapping a MyTrayIcon in MyActionImpl and calling onPrint with
 * no printer name.
 */
package com.sollanor;

import java.io.IOException;

public class PrintTest {
    public static void main(String[] args) throws IOException {
	
	String version = "version test";
	MyTrayIcon myTrayIcon = new MyTrayIcon(version);
	MyAction myAction = new MyActionImpl(myTrayIcon, version);
	
	String printer = null;
	
	String file1 = "file:src/test/Fiche atelier - haute lisibilité.pdf";
	
	myAction.onPrint(file1,printer,null,null,true);
    }
   
}
