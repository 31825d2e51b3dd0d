/*
 * Manual run that builds the tray icon and action handler, then prints a sample PDF without naming
 * a printer.
 */
package com.sollanor;

import java.io.IOException;

public class PrintTest {
	
	public static void main(String[] args) throws IOException {
		String version = "version test";
		MyTrayIcon myTrayIcon = new MyTrayIcon(version);
		
		MyAction myAction = new MyActionImpl(myTrayIcon, version);
		
	    String printer = null;
		
		myAction.onPrint("file:src/test/pdf-1.2-sample.pdf", printer,null,null,true);
	}

}
