/*
 * Runs the local service's action handlers: each public on* method takes a request from the
 * MyAction caller, does one local task and wraps the outcome in a response object whose errCode
 * and errLib carry any failure. The tasks are reporting the host and its printers, downloading and
 * printing a document, reading a card, launching local programs, moving files between a URL and a
 * local or SMB folder, and updating the installed service. Text requests for the file and launch
 * actions are newline-separated key=value lines, parsed in public methods that then delegate to
 * private overloads taking explicit parameters. Base64 gzip requests are decoded before being
 * forwarded to ApiWebIntellio or AreaFsePecConnectServlet, both kept on the instance; the card
 * helper is created on first use. JNA platform checks choose between Windows facilities
 * (javax.print, PDFBox, Kernel32 CreateProcess) and CUPS or macOS commands run through
 * Runtime.exec.
 */
package com.sollanor;

import com.areasante.areapec.connect.servlets.AreaFsePecConnectServlet;
import com.sollanor.business.AssistanceResponse;
import com.sollanor.business.CommandeResponse;
import com.sollanor.business.ConfigResponse;
import com.sollanor.business.CopieResponse;
import com.sollanor.business.LireCarteResponse;
import com.sollanor.business.PrintResponse;
import com.sollanor.business.ReadyResponse;
import com.sollanor.business.UpdateResponse;
import com.sollanor.business.XmlResponse;
import com.sollanor.intellio.ApiWebIntellio;
import com.sollanor.intellio.Base64Utils;
import com.sollanor.print.PdfBoxPrintJob;
import com.sollanor.print.Printer;
import com.sollanor.print.PrintingService;
import com.sollanor.vitale.ApiVitale;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;
import jcifs.util.LogStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Instance state is the service version, the tray icon used for user messages during updates, and
 * three helpers that later calls reuse; each handler otherwise builds its own response object.
 */
public class MyActionImpl implements MyAction {
	private static final Logger logger = Logger.getLogger(MyActionImpl.class);
	
	/** Version du panel java */
	private String version;

	/** L'objet trayIcon */
	private MyTrayIcon myTrayIcon;

	/** Objet pour la lecture de carte Vitale. */
	private ApiVitale vitale = null;

	/** Objet pour l'api WebIntellio */
	private ApiWebIntellio apiWebIntellio = new ApiWebIntellio();

	/** Objet pour la connexion aux applications de FSEPEC */
	private AreaFsePecConnectServlet areaFsePecConnect = null;
	
	/**
	 * Constructeur.
	 * 
	 * @param version
	 *            Version du panel java
	 */
	public MyActionImpl(MyTrayIcon myTrayIcon, String version) throws IOException {
		// Records in the log the JVM data model, JVM version, class path, home directory and then
		// each JVM start-up argument, so the log shows which runtime the service started under.
		logger.info("sun.arch.data.model="+System.getProperty("sun.arch.data.model"));
		logger.info("java.vm.version="+System.getProperty("java.vm.version"));
		logger.info("java.class.path="+System.getProperty("java.class.path"));
		logger.info("user.home="+System.getProperty("user.home"));
		
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		List<String> inputArguments = bean.getInputArguments();
		for(int i =0; i<inputArguments.size();i++)
		{
			logger.info(inputArguments.get(i));
		}
		

		// Links the tray icon back to this object so the icon can call the handlers; the link is
		// made before version is assigned.
		this.myTrayIcon = myTrayIcon;
		myTrayIcon.setMyAction(this);
		
		this.version = version;
	}

	/**
	 * @see com.sollanor.MyAction#onReady()
	 */
	@Override
	public ReadyResponse onReady() {
		// A failed host name lookup is not treated as an error: the response then carries a null
		// host name next to the version.
		String hostName;
		try {
			hostName = java.net.InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = null;
		}

		ReadyResponse result = new ReadyResponse();
		result.setHostName(hostName);
		result.setVersion(version);
		return result;
	}

	
	@Override
	public ConfigResponse onConfig() {
		// The config text is newline-terminated lines: host name, default printer name, then one
		// "printer:medias" line per printer; a failed host lookup makes the first line the text
		// "null", from string concatenation of a null reference.
		logger.info("onConfig : user.name="+System.getProperty("user.name"));
		
		String hostName;
		try {
			hostName = java.net.InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = null;
		}

		String config = hostName + "\n"; 
		
		// On Windows, printer names and each printer's media names come from PrintingService; on
		// every other OS they are read from the CUPS command-line tools lpstat and lpoptions.
		if (Platform.isWindows()) {
			// Tentative de liste les imprimantes installées
			PrintingService printingService = new PrintingService();
			config += printingService.getDefaultPrinterName() + "\n";
			List<Printer> printers = printingService.listPrinters();
			for (Printer printer : printers) {
				logger.info("imprimante : " + printer.getName());
				for (String media : printer.getMedias()) {
					logger.info("  media : " + media);
				}
				config += printer.getName() + ":" + Printer.getMediasString(printer) + "\n";
			}
		}
		else {
			// Stays as this placeholder when lpstat gives no line with a colon first, or when
			// running it fails.
			String defaultPrinterName = "(indéterminé)";
			
			List<String> printers = new ArrayList<String>() ;

			
			try {
				// Liste des imprimantes via CUPS
				String commandString = "lpstat -s  ";
				logger.info("Execution de '" + commandString + "' :");
				// split(" ") drops trailing empty strings, so the command runs as the two tokens
				// "lpstat" and "-s".
				Process child = Runtime.getRuntime().exec(commandString.split(" "));
				BufferedReader stdinStream = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF8"));
				String stdinString = "";
				String ligne;
				// All of stdout is read to the end before stderr is read; each line is kept and
				// ends with a newline so it can be split again below.
				while ((ligne = stdinStream.readLine()) != null) {
					/*
					 * stdin : capsmalcourpass_72_42 capsmalheur_72_34
					 * Imprimanteprincipale_72_35
					 */
					stdinString+=new String(ligne.getBytes())+"\n";
				}
				stdinStream.close();
				logger.info("stdin :\n" + stdinString);
				
				// Décompactage
				String[] retourTab = stdinString.split("\n");
				for (int i = 0; i < retourTab.length; i++) {
					String printer = retourTab[i];
					// For "system default destination: Office_1" the text after the first colon,
					// trimmed, gives "Office_1"; a first line without a colon leaves the
					// placeholder.
					if (i == 0) {
						// Traitement de l'imprimante par défaut
						int index = printer.indexOf(":");
						if (index > 0) {
							printer = printer.substring(index + 1).trim();
							logger.info("Imprimante par défaut :" + printer);
							defaultPrinterName = printer;
						}
					} else {
						// For "device for Office_1: " followed by a URI, the text before the first
						// colon is "device for Office_1", and the part after its last space gives
						// "Office_1"; lines without a colon or a space are skipped.
						int index = printer.indexOf(":");
						if (index > 0) {
							logger.info("printer.substring(0, index).trim(): printer=" + printer + "| index=" + index);
							printer = printer.substring(0, index).trim();
							index = printer.lastIndexOf(" ");
							if (index > 0) {
								printer = printer.substring(index).trim();
								logger.info("imprimante:" + printer);
								printers.add(printer);
							}
						}
					}
				}
				
				// Affichage des lignes éventuellement sorties sur le flux d'erreur
				BufferedReader stderrStream = new BufferedReader(new InputStreamReader(child.getErrorStream(), "UTF8"));
				String stderrString = "";
				while ((ligne = stderrStream.readLine()) != null) {
					stderrString += new String(ligne.getBytes()) + "\n";
				}
				stderrStream.close();
				logger.info("stderr :\n" + stderrString);
				
			} catch (IOException e) {
				// On failure the default name keeps its placeholder and the list holds whatever
				// printers were parsed before the error.
				e.printStackTrace();
			}
			config += defaultPrinterName+ "\n";

			try {
				// printerIndex follows the for-each position so that a corrected name can be
				// written back with set, which replaces an element without a structural change and
				// so does not raise ConcurrentModificationException.
				int printerIndex=-1;
				for (String printer : printers) {
					printerIndex++;
			
					String stdinString = getLpoptions(printer);
					// Empty lpoptions output is taken to mean the name is unknown; the last
					// character is dropped and the query repeated, at most twice, e.g. "Office_1x"
					// then "Office_1", then "Office_".
					if (stdinString.isEmpty()) {
						// Sans réponse, on retente en retirant le dernier caractère du nom de l'imprimante
						String newPrinter = printer.substring(0,  printer.length()-1);
						logger.warn("CORRECTION 1 'printer' : '"+printer+"' -> '"+newPrinter +"'");
						printer = newPrinter;
						stdinString = getLpoptions(printer);
						
						// Seconde tentative
						if (stdinString.isEmpty()) {
							newPrinter = printer.substring(0, printer.length() - 1);
							logger.warn("CORRECTION 2 'printer' : '" + printer + "' -> '" + newPrinter + "'");
							printer = newPrinter;
							stdinString = getLpoptions(printer);
						}
						// The last name tried is stored and used on the config line, whether or
						// not the retries produced output.
						printers.set(printerIndex, printer);
					}
					
					String medias = "";
					// Media names come from the first InputSlot line: "InputSlot/Media Source:
					// Auto *Tray1 Tray2" gives the values after the colon, split on spaces, joined
					// as "Auto;Tray1;Tray2".
					String[] lignes = stdinString.split("\n");
					for (String ligne : lignes) {
						if (ligne.contains("InputSlot")) {
							int index = ligne.indexOf(":");
							if (index > 0) {
								ligne = ligne.substring(index + 1).trim();
								String[] values = ligne.split(" ");
								for (String value : values) {
									// In lpoptions -l output a leading "*" marks the currently
									// selected choice; it is stripped so only the slot name is
									// kept.
									if (value.startsWith("*")) {
										value = value.substring(1);
									}
									logger.info(value);

									if (medias.length() == 0) {
										medias = value;
									} else {
										medias += ";" + value;
									}
								}
								// Stops at the first InputSlot line that has a colon; later
								// InputSlot lines are ignored.
								break;
							}
						}
					}
					// A printer with no InputSlot line still gets a line, with nothing after the
					// colon, e.g. "Office_1:".
					config += printer + ":" + medias + "\n";
				}
			} catch (IOException e) {
				logger.error("IOException", e);
			}
		}
		
		
		// Logs the character count and the full config text before returning it.
		logger.info("\nconfig="+config.length() + " caractères\n" + config+"\n----");
		ConfigResponse result = new ConfigResponse();
		result.setConfig(config);
		return result;
	}

	
	/**
	 * Retourne la sortie de 'lpoptions' pour l'imprimante donnée.
	 * @param printer
	 * @return
	 * @throws IOException
	 */
	private String getLpoptions(String printer) throws IOException
	{
		// Lists the printer's options; the name is joined into the command, and split(" ") below
		// turns the string into separate arguments, dropping the trailing empty tokens.
		String commandString = "lpoptions -E -p " + printer + " -l  ";
		logger.info("Execution de '" + commandString + "' :");
		Process child = Runtime.getRuntime().exec(commandString.split(" "));
		InputStream stdinStream = child.getInputStream();
		// Reads one byte at a time and casts each to char, so every byte becomes one character
		// whose code equals the byte value; each byte is also logged at debug level.
		int stdinChar;
		String stdinString = "";
		while ((stdinChar = stdinStream.read()) != -1) {
			stdinString += (char) stdinChar;
			logger.debug(">I>" + stdinChar);
		}
		stdinStream.close();
		
		// stderr is read only after stdout has reached end of stream, and is returned to nobody;
		// it is just logged.
		InputStream stderrStream = child.getErrorStream();
		int stderrChar;
		String stderrString = "";
		while ((stderrChar = stderrStream.read()) != -1) {
			stderrString += (char) stderrChar;
			logger.debug(">E>" + stderrChar);
		}
		stderrStream.close();

		logger.info("stdin :\n" + stdinString);
		logger.info("stderr :\n" + stderrString);
		
		// Only stdout is returned; an empty string means the command printed nothing, which
		// onConfig uses to retry with a shortened name.
		return stdinString;
	}
	
	/**
	 * @see com.sollanor.MyAction#onPrint(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public PrintResponse onPrint(String pdfUrl, String printer, String media, String jSessionId, boolean pdfPrint) {
		// A null URL is replaced by a fixed local test file.
		if (pdfUrl == null) {
			// de test
			pdfUrl = "file:///C:/workspace/MyEasyLocalService/A4-grille-5mm.pdf";
		}
		
		// Non-file URLs get "&mode=inline" appended, so they are expected to already carry a query
		// string; file: URLs are used as given.
		if (!pdfUrl.startsWith("file:")) {
			pdfUrl += "&mode=inline";
		}
		
		
		// Rewrites one fixed host in the URL to another host name before connecting.
		pdfUrl = pdfUrl.replace("192.168.1.199", "v3.client.example");
		
		
		logger.info("onPrint() pdfUrl=["+pdfUrl+"] printer=["+printer+"] media=["+media+"] jSessionId=["+jSessionId+"]");
		
		ByteBuffer byteBuffer = null;
		try {
			URL url = new URL(pdfUrl);
			URLConnection urlConnection = url.openConnection();
			
			// The caller's session id is sent as a JSESSIONID cookie so the document is fetched
			// under that session.
			if (jSessionId != null) {
				urlConnection.setRequestProperty("Cookie", "JSESSIONID="+jSessionId);
			}
			
			 InputStream     in  = urlConnection.getInputStream();
			 ByteArrayOutputStream   out = new ByteArrayOutputStream();

			 byte[]  buffer = new byte[1024];
			 int     length;
			 // The whole document is buffered in memory in 1024-byte reads before any printing
			 // starts.
			 while (in != null && (length = in.read(buffer)) != -1) {
			      out.write(buffer, 0, length);
			 }
			 
			 // ByteBuffer.wrap uses the array without copying and starts at position 0, which
			 // newInputStream and the printing paths below read from.
			 byteBuffer = ByteBuffer.wrap(out.toByteArray());
			 
			 logger.info("out.size()=" + out.size());
			 
		} 
        catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
		}
		catch (IOException e) {
			logger.error("IOException", e);
		}
		// byteBuffer is still null after a malformed URL or any read error; this is the only case
		// where the response carries errCode -1, and later printing failures are only logged.
		if (byteBuffer == null) {
			PrintResponse result = new PrintResponse();
			result.setErrCode(-1);
			result.setErrLib("Document à imprimer non téléchargé");
			return result;
		}

		logger.info("osName=" + System.getProperty("os.name"));
		if (Platform.isWindows()) {
			// The length guard keeps bytes 0 to 8 inside the array: 8 bytes are read as the
			// version tag, e.g. "%PDF-1.3", and byte 8 must be a CR or LF; only versions 1.2 and
			// 1.3 are flagged, and the check affects logging only.
			if (pdfPrint && byteBuffer.array().length>10) {
				String pdfentete=new String(byteBuffer.array(), 0,8);
				String pdfseparateur= new String(byteBuffer.array(), 8,1);
				boolean isSeparateur=pdfseparateur.equals("\n")||pdfseparateur.equals("\r");
				
				if (isSeparateur) {
					if (pdfentete.equalsIgnoreCase("%PDF-1.2")){
						logger.warn(" PDF 1.2 détecté");
					}else
					if (pdfentete.equalsIgnoreCase("%PDF-1.3")){
						logger.warn(" PDF 1.3 détecté");
					}
				}
				
				if (pdfPrint) {
					// pdfentete is exactly 8 characters, so substring(0, 8) logs the whole tag.
					logger.info("version pdf : ["+pdfentete.substring(0,8)+"]");
				}

			}
			// The PDF route receives printer and media as given, possibly null; only the raw route
			// replaces an empty printer name with the system default.
			if (pdfPrint) {
				printAsPdf(byteBuffer,printer,media);
			}
			else {
				// The default printer name is substituted because findPrintService lowercases its
				// argument and matches by substring, which needs a non-null name.
				if (printer == null || printer.isEmpty()) {
					PrintingService printingService = new PrintingService();
					printer = printingService.getDefaultPrinterName();
				}

				try {
					printAsRaw(byteBuffer,printer,media);
				}
				catch (PrintException e) {
					logger.error("PrintException:" + e.getMessage());
				}
				catch (IOException e) {
					logger.error("IOException:" + e.getMessage());
				}
			}
		}
		else {
			// Example: printer "Office_1", pdfPrint true and media "Tray 1" give "lp -d Office_1
			// -o PageSize=A4 -o InputSlot=Tray1"; with no printer, bare "lp" prints to the CUPS
			// default and the media is ignored.
			String commandString = "lp";
			if (printer != null) {
				commandString += " -d " + printer;
				if (pdfPrint) {
					commandString += " -o PageSize=A4";
				}
				else {
					commandString += " -o raw ";
				}
				if (media != null) {
					// Spaces are removed because the command is split on spaces, where "Tray 1"
					// would become two arguments.
					media = media.replace(" ", "");
					commandString += " -o InputSlot=" + media;
				}
			}
			
			Process child;
			try {
				logger.info("Execution de '" + commandString + "' :");
				child = Runtime.getRuntime().exec(commandString.split(" "));
				
				// Ecriture sur le flux d'entrée du Process
				OutputStream stdout = child.getOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				
				// newInputStream advances byteBuffer's position, so the buffer is drained once the
				// copy loop ends.
				InputStream in = newInputStream(byteBuffer);
				while(in != null && (length = in.read(buffer)) > 0)
					stdout.write(buffer, 0, length);
				stdout.close();
				
				InputStream stdinStream = child.getInputStream();
				int stdinChar;
				String stdinString = "";
				while ((stdinChar = stdinStream.read()) != -1) {
					stdinString += (char) stdinChar;
				}
				stdinStream.close();
				logger.info("stdin :\n" + stdinString);
				
				InputStream stderrStream = child.getErrorStream();
				int stderrChar;
				String stderrString = "";
				while ((stderrChar = stderrStream.read()) != -1) {
					stderrString += (char) stderrChar;
				}
				stderrStream.close();
				logger.info("stderr :\n" + stderrString);
			} catch (IOException e) {
				logger.error("IOException", e);
			}
		}
		
		logger.info("Après édition");
		
		// A fresh response is returned whatever happened after the download; print errors only
		// reach the log.
		PrintResponse result = new PrintResponse();
		return result;
	}
	
	/**
	 * Impression en mode RAW
	 *
	 * @param byteBuffer
	 * @param printer
	 * @param media
	 */
	private void printAsRaw(ByteBuffer byteBuffer,String printer, String media) throws PrintException, IOException {
		// Raw printing sends the downloaded bytes unchanged to the first print service whose name
		// contains the requested name; no match raises PrintException, which onPrint logs.
		logger.info("rawPrint printer="+printer+" media="+media);
		 PrintService printService = findPrintService(printer);
		 logger.info("Printer online: " + printService);
		if (printService == null) {
			throw new PrintException("Imprimante introuvable : " + printer);
		}
		
		DocPrintJob job = printService.createPrintJob();
		
		InputStream is = new ByteArrayInputStream(byteBuffer.array());
		// AUTOSENSE lets the print service work out the data format itself; no print attributes
		// are passed to the job.
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		Doc doc = new SimpleDoc(is, flavor, null);
		logger.info("avant printJob");
		job.print(doc, null);
		// The stream is closed once print returns.
		is.close();
		logger.info("après printJob");
	}
	
	/**
	 * Impression en mode PDF
	 * @param byteBuffer
	 * @param printer
	 * @param media
	 */
	private void printAsPdf(ByteBuffer byteBuffer, String printer, String media) {
		// Delegates to PdfBoxPrintJob with the printer, media and fixed job name; whether the job
		// succeeds is not passed back to onPrint.
		logger.info("PdfBoxPrintJob printer=" + printer + " media=" + media);

		PdfBoxPrintJob pdfBoxPrintJob = new PdfBoxPrintJob(printer, media);
		
		pdfBoxPrintJob.setDocument(byteBuffer);
		pdfBoxPrintJob.setJobName("MyEasyOptic");

		logger.info("avant printJob");
		pdfBoxPrintJob.printJob();
		logger.info("après printJob");
	}
	
	/**
	 * @see com.sollanor.MyAction#onLireCarte()
	 */
	@Override
	public LireCarteResponse onLireCarte() {
		// The XML from the lazily created card helper is returned as-is in the response.
		String xml = apiVitale().lireCarte();
		
		LireCarteResponse result = new LireCarteResponse();
		result.setXml(xml);
		return result;
	}

	/**
	 * @see com.sollanor.MyAction#onAssistance()
	 */
	@Override
	public AssistanceResponse onAssistance() {
		// The assistance program is chosen per OS; any OS other than Windows or macOS gets errCode
		// -1 straight away.
		AssistanceResponse result = new AssistanceResponse();
		
		// Lancer la commande ligne de commande
		String commandString;
		if (Platform.isWindows()) {
			commandString = "assistance.exe";
		}
		else if (Platform.isMac()) {
			commandString = "open -a /Applications/assistance.app";
		}
		else {
			result.setErrCode(-1);
			result.setErrLib("OS non supporté");
			return result;
		}

		try {
			logger.info("Avant lancement " + commandString);

			// On Windows the program starts through CreateProcess without waiting; only its errLib
			// is logged, and the returned response is the untouched one created above.
			if (Platform.isWindows()) {
				CommandeResponse response = createChildProcess(commandString, false);
				logger.info(response.getErrLib());
				return result;
			}

			// On macOS, open -a launches the application bundle, and both output streams are read
			// until open exits and logged.
			Process child = Runtime.getRuntime().exec(commandString.split(" "));
			logger.info("Après lancement " + commandString);
			
			InputStream stdinStream = child.getInputStream();
			int stdinChar;
			String stdinString = "";
			while ((stdinChar = stdinStream.read()) != -1) {
				stdinString += (char) stdinChar;
			}
			stdinStream.close();
			logger.info("stdin :\n" + stdinString);

			InputStream stderrStream = child.getErrorStream();
			int stderrChar;
			String stderrString = "";
			while ((stderrChar = stderrStream.read()) != -1) {
				stderrString += (char) stderrChar;
			}
			stderrStream.close();
			logger.info("stderr :\n" + stderrString);
		} catch (IOException e) {
			logger.error("IOException", e);
			
			result.setErrCode(-1);
			result.setErrLib(e.getMessage());
		}
		
		return result;
	}

	/**
	 * @see com.sollanor.MyAction#onWebIntellio(java.lang.String)
	 */
	@Override
	public XmlResponse onWebIntellio(String requete) {
		// On any OS other than Windows the method returns null instead of a response object.
		if (!Platform.isWindows()) {
			logger.warn("WebIntellio: OS non supporté.");
			return null;
		}
		
		// The request is Base64 text of gzip-compressed data: it is decoded to bytes, then
		// gunzipped below to recover the request text.
		byte[] compressedRequete = Base64Utils.fromBase64(requete);
		logger.info("compressedRequete.length="+compressedRequete.length);
		
		Reader reader = null;
		StringWriter writer = new StringWriter();
		try {
			// Using GZIP
			InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedRequete));
			// InputStreamReader without a charset decodes with the platform default charset.
			reader = new InputStreamReader(inputStream);

			// Reads up to 1,024,000 chars at a time into the StringWriter until read returns -1.
			char[] buffer = new char[1024000];

			int length = 0;

			while ((length = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, length);
			}
		} catch (IOException ex) {
			logger.error(ex);
		} finally {
			// writer is never null; reader is null only when the gzip stream could not be opened,
			// and closing it also closes the gzip stream beneath.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}
		
		// The decoded request text goes to ApiWebIntellio and its XML answer is returned
		// unchanged.
		String responseXml = apiWebIntellio.execute(writer.toString());

		XmlResponse result = new XmlResponse();
		result.setXml(responseXml);
		return result;
	}

	/**
	 * @see com.sollanor.MyAction#onAreaPecConnect(java.lang.String)
	 */
	@Override
	public XmlResponse onAreaPecConnect(String requete) {
		// Created on the first call and reused by all later calls on this instance.
		if (areaFsePecConnect == null) {
			areaFsePecConnect = new AreaFsePecConnectServlet(null);
		}
		
		// Same decoding as onWebIntellio: Base64, then gzip, then text in the platform default
		// charset.
		byte[] compressedRequete = Base64Utils.fromBase64(requete);
		logger.info("compressedRequete.length="+compressedRequete.length);
		
		Reader reader = null;
		StringWriter writer = new StringWriter();
		try {
			// Using GZIP
			InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedRequete));
			reader = new InputStreamReader(inputStream);

			char[] buffer = new char[1024000];

			int length = 0;

			while ((length = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, length);
			}
		} catch (IOException ex) {
			logger.error(ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}
		String decodedRequest = writer.toString();
		
		logger.info("AreaPecConnect decodedRequest=\n"+decodedRequest);
		
		XmlResponse xmlResponse = new XmlResponse();
		// The decoded request is handed to the servlet with the encoding name "UTF8", and its XML
		// answer becomes the response.
		String xml = areaFsePecConnect.processRequest(decodedRequest, "UTF8");
		xmlResponse.setXml(xml);
		return xmlResponse;
		
	}

	
	/**
	 * Wraps a ByteBuffer as an InputStream without copying; every read advances the buffer's own
	 * position, so a buffer can be streamed once.
	 */
	public static InputStream newInputStream(final ByteBuffer buf) {
		return new InputStream() {
			public synchronized int read() throws IOException {
				if (!buf.hasRemaining()) {
					return -1;
				}
				// Masking with 0xFF maps the signed byte to 0..255, e.g. byte -1 gives 255, so -1
				// still means end of stream only.
				return buf.get() & 0xFF;
			}

			public synchronized int read(byte[] bytes, int off, int len)
					throws IOException {
				// Read only what's left
				len = Math.min(len, buf.remaining());
				buf.get(bytes, off, len);
				return len;
			}
		};
	}

	/**
	 * Retourne l'objet pour la lecture des vitales.
	 * 
	 * @return ApiVitale l'objet pour la lecture des vitales
	 */
	private ApiVitale apiVitale() {
		// Built on first use with null arguments and kept for later card reads.
		if (vitale == null) {
			vitale = new ApiVitale(null, null);
		}

		return vitale;
	}

	/**
	 * La méthode qui traite la mise à jour.
	 * 
	 * @see com.sollanor.MyAction#onUpdate()
	 */
	@Override
	public UpdateResponse onUpdate() {
		// The tray popup menu is hidden while the update runs and shown again once onUpdateExecute
		// returns.
		myTrayIcon.showPopupMenu(false);
		UpdateResponse result = onUpdateExecute();
		myTrayIcon.showPopupMenu(true);
		
		return result;
	}

	/**
	 * La méthode qui traite la mise à jour.
	 */
	private UpdateResponse onUpdateExecute() {
		// The update flow is: pick the OS name and installer extension, read the published
		// version, compare it with ours, download the installer to a temp file and launch it; each
		// step reports progress through the tray icon.
		myTrayIcon.messageInfo("Recherche d'une mise à jour...");

		// Valeur par défaut du résultat
		UpdateResponse result = new UpdateResponse();
		
		String operatingSystem = null;
		String extension = null;
		if (Platform.isWindows()) {
			operatingSystem = "windows";
			extension = ".exe";
		}
		else if (Platform.isMac()) {
			operatingSystem = "macos";
			extension = ".pkg";
		}
		else {
			myTrayIcon.messageInfo("Cet OS n'est pas supporté.");
			return result;
		}
		
		
	    // The remote text file holds one "os=version" line per OS, e.g. "windows=1.4.2".
	    String currentVersionUrl = "http://www.vendor.example/MyEasyLocalService.txt";
	    
		String currentVersion = null;
		try {
			URL url = new URL(currentVersionUrl);
			URLConnection urlConnection = url.openConnection();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Lines for other OSes are skipped; the value after the first "=" is taken, and if
				// several lines match, the last one wins.
				if (!line.startsWith(operatingSystem)) {
					continue;
				}
				currentVersion  = line.split("=")[1];
			}
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException", e);
		}
		catch (IOException e) {
			// A network failure is only warned about; currentVersion then stays null and the user
			// is told there is no new version.
			logger.warn(e.getMessage());
		}
	    
		if (currentVersion == null || currentVersion.isEmpty()) {
			myTrayIcon.messageInfo("Il n'y a pas de nouvelle version.");
			return result;
		}

		// Versions are compared by exact string equality, not by order, so any published version
		// different from ours is downloaded.
		if (currentVersion.equals(version)) {
			myTrayIcon.messageInfo("Vous avez déjà la dernière version.");
			return result;
		}

		myTrayIcon.messageInfo("Téléchargement de la version : " + currentVersion);

		// The installer name is the fixed prefix, the published version and the OS extension, e.g.
		// version "1.4.2" on Windows gives "MyEasyLocalService-installer-1.4.2.exe".
		String fileUrl = "http://www.vendor.example/media/MyEasyLocalService-installer-" + currentVersion + extension;
		logger.info("fileUrl = "+fileUrl);
		
		InputStream in = null;
		File tmpExecutableFile = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(fileUrl);
			URLConnection urlConnection = url.openConnection();

			// The content length is used only to compute progress.
			int inLength = urlConnection.getContentLength();
			
			in = urlConnection.getInputStream();
			// The temp file keeps the installer extension as its suffix, is marked for deletion
			// when the JVM exits and is made executable before being written.
			tmpExecutableFile = File.createTempFile("MyEasyLocalService-installer-" + currentVersion + "-", extension);
			tmpExecutableFile.deleteOnExit();
			tmpExecutableFile.setExecutable(true);
			out = new FileOutputStream(tmpExecutableFile);

			byte[] buffer = new byte[65536];

			int outLength = 0;
			int oldPourcent = 0;

			int length;
			while (in != null && (length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				outLength += length;
				// Progress counts in tenths: 3,500,000 of 10,000,000 bytes gives 0.35 * 10 = 3.5,
				// cast to 3, shown as "30%" because a "0" is appended; a message appears only when
				// the tenth changes.
				int pourcent =(int)(outLength / (float)inLength * 10.0f);
				if (pourcent != oldPourcent) {
					myTrayIcon.messageInfo("Téléchargement en cours : "+ pourcent + "0%");
					oldPourcent = pourcent;
				}
			}
		} catch (MalformedURLException e) {
			// Setting the file to null is what marks the download as failed for the check below.
			tmpExecutableFile = null;
			logger.error("MalformedURLException", e);
		}
		catch (IOException e) {
			tmpExecutableFile = null;
			logger.error("IOException", e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					// Rien foutre
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Rien foutre
				}
			}
		}
		
		if (tmpExecutableFile == null) {
			myTrayIcon.messageInfo("Erreur lors du téléchargement. Veuillez ré-essayer plus tard.");
			return result;
		}
			
		// Lancer l'installeur téléchargé
		try {
			// On macOS the installer package is opened with "open"; elsewhere the downloaded file
			// is run directly.
			String commandString = tmpExecutableFile.getCanonicalPath() ;
			if (Platform.isMac()) {
				commandString = "open " + commandString;
			}
			
			logger.info("Execution de '" + commandString + "' :");
			Runtime.getRuntime().exec(commandString);
			// On every OS other than macOS, the temp file is deleted right after exec returns.
			if (!Platform.isMac()) {
				logger.info("delete " + tmpExecutableFile);
				tmpExecutableFile.delete();
			}
		} catch (IOException e) {
			logger.error("IOException", e);
		}
		
		return result;
	}
	
	/**
	 * Chargement sur l'ordinateur local un fichier distant.
	 * 
	 * @param requete
	 * @param jSessionId
	 * @return
	 */
	@Override
	public CopieResponse onPutFileToLocalNetwork(String requete, String jSessionId) {
		// Request lines are "key=value", split at the first "=": the key is trimmed, the value is
		// not, and a value may itself contain "=", e.g. "password=a=b" gives "a=b"; unknown keys
		// and lines without "=" are ignored.
		String sourceURL = "";
		String targetURL = "";
		String domain = "";
		String login = "";
		String password = "";
		String fileToDelete = null;		// optionnel pour supprimer le fichier en local si il existe
		if (!requete.isEmpty()) {
			String[] lignes = requete.split("\n");
			for (String ligne : lignes) {
				int pos = ligne.indexOf("=");
				if (pos > 0) {
					String clef = ligne.substring(0, pos).trim();
					String val = ligne.substring(pos+1);

					if ("sourceURL".equals(clef)) {
						sourceURL = val;
					}
					else if ("targetURL".equals(clef)) {
						targetURL = val;
					}
					else if ("domain".equals(clef)) {
						domain = val;
					}
					else if ("login".equals(clef)) {
						login = val;
					}
					else if ("password".equals(clef)) {
						password = val;
					}
					else if ("fileToDelete".equals(clef)) {
						fileToDelete = val;
					}
				}
			}
		}

		// Suppression du fichier de résultat éventuel, seulement dans le dossier local de la cible
		if (fileToDelete != null && !fileToDelete.isEmpty()) {
			logger.info("File to delete : " + fileToDelete);
			File file = new File(fileToDelete);
			boolean dansDossierCible = false;
			try {
				// substring(5) drops the "file:" prefix; if resolving a canonical path fails, the
				// file is kept.
				dansDossierCible = targetURL.startsWith("file:") && Objects.equals(file.getCanonicalFile().getParentFile(), new File(targetURL.substring(5)).getCanonicalFile().getParentFile());
			} catch (IOException e) {
				logger.warn(e.getMessage());
			}
			if (!dansDossierCible) {
				logger.warn("Fichier à supprimer hors du dossier de la cible, non supprimé : " + fileToDelete);
			}
			else if (file.exists()) {
				file.delete();
				logger.info("File deleted : " + fileToDelete);
			}
		}

		// Exécution de la demande
		return onPutFileToLocalNetwork(sourceURL, targetURL, domain, login, password, jSessionId);
	}
	
	/**
	 * Chargement sur l'ordinateur local un fichier distant.
	 * 
	 * @param sourceURL       		L'URL de téléchargement
	 * @param targetURL
	 * @param domain
	 * @param login
	 * @param password
	 * @return Le code d'erreur.
	 * 0 : Pas d'erreur.
	 * -1 : URL source vide.
	 * -2 : URL cible absente.
	 * 20, 21 : Ecriture locale impossible.
	 * -10 à -13 : Erreur d'accès réseau.
	 * -20 : La cible n'est pas un fichier.
	 */
	private CopieResponse onPutFileToLocalNetwork(String sourceURL, String targetURL, String domain, String login, String password, String jSessionId) {
		// dbg is fixed to true, so the diagnostic logging below always runs.
		boolean dbg=true;
		
		CopieResponse response = new CopieResponse();

		// These checks record an error code without returning; later steps may replace it.
		if (sourceURL == null || sourceURL.isEmpty()) {
			response.setErrCode(-1);
			response.setErrLib("source file null or empty");
		}
		if (targetURL == null) {
			response.setErrCode(-2);
			response.setErrLib("null target url");
		}
		String str = "";
		logger.info("before reading.. ("+sourceURL+")");
		
		// MyUtil.getBytesFromUrl fetches the source with the session id; a null result is treated
		// below as empty content.
		ByteBuffer byteBuffer = MyUtil.getBytesFromUrl(sourceURL, jSessionId, logger);
		
		
		logger.info("after reading.. ("+sourceURL+")");
		if (byteBuffer == null) {
			logger.warn("null buffer");
		}
		
		if (dbg) {
			logger.info("MyActionImpl.onPutFileToLocal()");
		}
		
		// TODO déterminer en fonction du type d'url utilisé
		if (targetURL.startsWith("file:")) {
			// Ecriture locale
			response.setErrCode(0);
			// Dropping the 5-character "file:" prefix turns "file:/data/out/a.pdf" into
			// "/data/out/a.pdf".
			String localURL = targetURL.substring(5);
			
			try {
				 FileOutputStream out = new FileOutputStream(localURL);
			     byte[] buffer = new byte[1024];
				 int length;
				 
				 // With a null buffer the target file is still created or truncated to zero
				 // length.
				 if (byteBuffer != null) {
					 InputStream in = newInputStream(byteBuffer);
					 while(in != null && (length = in.read(buffer)) > 0) {
					      out.write(buffer, 0, length); 
				 }
					 
				 }
				 out.close();
			} 
			catch (FileNotFoundException e) {
				logger.error(e);
				response.setErrCode(20);
				response.setErrLib("file not found - " + e.getMessage());
			} 
			catch (IOException e) {
				logger.error(e);
				response.setErrCode(21);
				response.setErrLib("file not writable/readable - " + e.getMessage());
			}

			return response;
		}
		
		// Construction de l'objet qui va contenir les identifiants de connexion
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);
		
		if (dbg) {
			logger.info("source : ["+ sourceURL+"]");
			logger.info("target : ["+ targetURL+"]");
			logger.info("domain : ["+ domain+"]");
			logger.info("login  : ["+ login+"]");
			logger.info("passwd : ***");
		}
		
		
		if (dbg) {
			// Flushing the jcifs log stream on both sides of the message keeps its output in order
			// with this logger's.
			LogStream.getInstance().flush();
			logger .info("avant l'acces fichier");
			LogStream.getInstance().flush();
		}
		
		// Initialisation de jcif
		MyUtil.initJcif(logger);
				
		try {
			SmbFile file;

			file = new SmbFile(targetURL, auth);
        	// An existing target that is not a plain file gives -20; otherwise a missing file is
        	// created, then written only if canWrite, and a non-writable target leaves the code
        	// unchanged.
        	if (file.exists() && !file.isFile()) {
        		response.setErrCode(-20);
        		response.setErrLib("this is not a file.");
        	}
        	else {
        		if (!file.exists()) {
        			logger.info(targetURL + " : file dont exists ");
        			file.createNewFile();
        		}
        		
        		if (file.canWrite()) {
        			// lecture de la source
        			
        			logger.info(targetURL + " : writable");

        			// str is built only for logging: a description of the buffer, the current time
        			// in milliseconds and the source URL; its length is what the "writing" line
        			// reports, not the number of bytes written.
        			str = "";
        			if (byteBuffer == null){
        				str = "empty buffer";
        			}else
        				str = byteBuffer.toString(); 
    		 	
        		   logger.warn(str);
        			
        			str += "\ntime:"+(new Date()).getTime();
        			str += "\ninput str:";

        			str += sourceURL;
        			
        			// écriture dans la target
        			SmbFileOutputStream out = new SmbFileOutputStream(file);
        			
        			if (dbg) {
            			logger.info("writing "+str.length()+" bytes");
            		}
        			
            		byte[] buffer = new byte[1024];
           		 	int length;
        			 
           		 	// The bytes are streamed to the share in 1024-byte chunks; a null buffer
           		 	// leaves the new or existing file with its current content.
           		 	if (byteBuffer != null) {
           		 		InputStream in = newInputStream(byteBuffer);
           		 		while(in != null && (length = in.read(buffer)) > 0) {
           		 			out.write(buffer, 0, length); 
           		 	}
					 
           		 	}
           		 	out.close();

        		}

        	}

        } catch (MalformedURLException e) {
        	response.setErrCode(-10);
        	response.setErrLib(e.getMessage());
        	logger.warn(e.getMessage());
        } catch (SmbException e) {
        	response.setErrCode(-11);
        	response.setErrLib(e.getMessage());
        	logger.warn(e.getMessage());
        } catch (UnknownHostException e) {
        	response.setErrCode(-12);
        	response.setErrLib(e.getMessage());
        	logger.warn(e.getMessage());
        } catch (IOException e) {
        	response.setErrCode(-13);
        	response.setErrLib(e.getMessage());
        	logger.warn(e.getMessage());
        }
    
		
		if (dbg) {
			logger .info("avant sortie ");
			logger .info("Code erreur : " + response.getErrCode());
			logger .info("Desc erreur : " + response.getErrLib());
		}
		
		return response;
	}
	
	
	/**
	 * Envoi vers une URL cible de fichiers déposés dans un répertoire source.
	 * 
	 * @param requete
	 * @param jSessionId
	 * @return
	 */
	@Override
	public CopieResponse onGetFileFromLocalNetwork(String requete, String jSessionId) {
		// Parsing follows the put variant's rules; in addition, "field=name:value" and
		// "option=name:value" lines fill two maps split at the first colon, e.g. "field=client:42"
		// maps "client" to "42".
		String sourceURL = "";
		String sourceFilter = "";
		String targetURL = "";
		String domain = "";
		String login = "";
		String password = "";
		HashMap<String, String> fields = new HashMap<String, String>();
		HashMap<String, String> options = new HashMap<String, String>();

		if (!requete.isEmpty()) {
			String[] lignes = requete.split("\n");
			for (String ligne : lignes) {
				int pos = ligne.indexOf("=");
				if (pos > 0) {
					String clef = ligne.substring(0, pos).trim();
					String val = ligne.substring(pos + 1);

					if ("sourceURL".equals(clef)) {
						sourceURL = val;
					} else if ("sourceFilter".equals(clef)) {
						sourceFilter = val;
					} else if ("targetURL".equals(clef)) {
						targetURL = val;
					} else if ("domain".equals(clef)) {
						domain = val;
					} else if ("login".equals(clef)) {
						login = val;
					} else if ("password".equals(clef)) {
						password = val;
					} else if ("field".equals(clef)) {
						pos = val.indexOf(":");
						String fieldKey = val.substring(0, pos).trim();
						String fieldValue = val.substring(pos + 1);
						fields.put(fieldKey, fieldValue);
					} else if ("option".equals(clef)) {
						pos = val.indexOf(":");
						String optionKey = val.substring(0, pos).trim();
						String optionValue = val.substring(pos + 1);
						options.put(optionKey, optionValue);
					}
				}
			}
		}
		
		// Delegates with the parsed values and both maps; keys missing from the request are passed
		// as empty strings.
		return onGetFileFromLocalNetwork(sourceURL, sourceFilter, targetURL, domain, login, password, jSessionId, fields, options);
	}
	
	/**
	 * Envoi vers une URL cible des fichiers déposés dans un répertoire source (local ou SMB).
	 * 
	 * @param sourceURL
	 *     le répertoire où est déposé le document
	 * @param sourceFilter
	 *     le nom ou le filtre pour reconnaître le document
	 * @param targetURL
	 *     l'URL cible
	 * @param domain
	 * @param login
	 * @param password
	 * @param jSessionId
	 *     jSessionId provenant de l'utilisateur connecté
	 * @return Le code d'erreur.
	 * <ul><li>
	 * 0  : Pas d'erreur.
	 * </li><li>
	 * -1 : l'URL source n'est pas précisée
	 * </li><li>
	 * -2 : le nom de fichier (filtre) est incorrect
	 * </li><li>
	 * -3 : l'URL cible n'est pas précisée
	 * </li><li>
	 * -10: Le fichier n'a pas encore été publié dans le répertoire.
	 * </li><li>
	 * -11: Aucun fichier avec un contenu valide.
	 * </li><li>
	 * -24: Erreur d'accès réseau.
	 * </li><li>
	 * 20 : Erreur de lecture locale.
	 * </li></ul>
	 */
	private CopieResponse onGetFileFromLocalNetwork(String sourceURL, String sourceFilter, String targetURL, String domain, String login, String password, String jSessionId, HashMap<String, String> fields, HashMap<String, String> options) {
		// dbg is fixed to false, so the diagnostic logging below never runs.
		boolean dbg = false;
		
		CopieResponse response = new CopieResponse();

		// Contrôle des paramètres d'entrées
		if (sourceURL == null || sourceURL.isEmpty()) {
			response.setErrCode(-1);
			response.setErrLib("source file null or empty");
		}
		if (sourceFilter == null || sourceFilter.isEmpty()) {
			response.setErrCode(-2);
			response.setErrLib("source filter null or empty");
		}
		if (targetURL == null) {
			response.setErrCode(-3);
			response.setErrLib("null target url");
		}

		logger.info("after reading.. ("+sourceURL+")");
		
		if (dbg) {
			logger.info("MyActionImpl.onGetFileToLocal()");
		}
		
		// TODO Choisir le type de source parmi (Local, Network(SMB), FTP)
		if (sourceURL.startsWith("file:")) {
			// Lecture locale
			response.setErrCode(0);
			// The filter is appended to the folder as a literal name, so the folder must end with
			// a separator: "file:/data/in/" plus "res.xml" gives "/data/in/res.xml".
			String localURL = sourceURL.substring(5) + sourceFilter;

			String flux = null;

			try {
				if (new File(localURL).exists()) {
					// The whole file is read as UTF-8 and uploaded with MyUtil.uploadFlux; the
					// upload's answer is appended as one line of the response text.
					flux = FileUtils.readFileToString(new File(localURL), "utf-8");

					// tmpfields is the caller's map, not a copy, so adding "filename" changes
					// fields itself.
					HashMap<String, String> tmpfields = fields;
					if (!tmpfields.containsKey("filename")) {
						tmpfields.put("filename", new File(localURL).getName());
					}

					String filename = new File(localURL).getName();
					String retourUpload = MyUtil.uploadFlux(targetURL, filename, flux, jSessionId, logger, tmpfields, version);
					response.setReponse(response.getReponse() + retourUpload + "\n");
				
				} else {
					// -10 means the expected file does not exist yet.
					response.setErrCode(-10);
					response.setErrLib("file not written yet");
				}
				
			} 
			catch (IOException e) {
				logger.error(e);
				response.setErrCode(20);
				response.setErrLib(e.getMessage());
			}
			return response;
		}
		
		

		// The SMB path runs only when no parameter check recorded an error.
		if (response.getErrCode() == 0) {
			// Construction de l'objet qui va contenir les identifiants de
			// connexion
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, login, password);

			if (dbg) {
				logger.info("source : " + sourceURL);
				logger.info("target : " + targetURL);
				logger.info("domain : " + domain);
				logger.info("login  : " + login);
				logger.info("passwd : ***");
			}

			if (dbg) {
				logger.info("avant l'acces fichier");
			}

			// Both flags end up true, so only files that pass MyUtil's content test are uploaded,
			// and each uploaded file is then deleted from the share.
			boolean deleteAfterUpload = true;
			boolean testActivisuComplet = false;
			// TEST
			testActivisuComplet = true;

			// Initialisation de jcif
			MyUtil.initJcif(logger);

			try {
				SmbFile file;

				logger.info("before new smbfile");
				file = new SmbFile(sourceURL, auth);
				logger.info("after new smbfile");

				response.setReponse("");

				// jcifs applies sourceFilter as a wildcard name pattern to the folder's entries.
				SmbFile[] liste = file.listFiles(sourceFilter);
				logger.info("len of liste : " + liste.length);

				if (liste.length > 0) {
					int fileUploaded = 0;

					for (SmbFile smbFile : liste) {
						// TODO Ajouter une autre gestion du contenu afin d'ajouter un pjson comme alternative au XML
						String flux = "";

						logger.info("file is : '" + smbFile.getName() + "' size :  " + smbFile.getContentLength());

						// Each matching file's content is read through MyUtil.getContent before it
						// is tested and uploaded.
						flux = MyUtil.getContent(smbFile);

						// Cas où c'est un fichier ne contenant pas le bon contenu
						if ((testActivisuComplet && MyUtil.testFluxActivisu(flux) || !testActivisuComplet)) {
							// Because the same map is used on every pass, the filename set for the
							// first accepted file stays in fields for later files.
							HashMap<String, String> tmpfields = fields;
							if (!tmpfields.containsKey("filename")) {
								tmpfields.put("filename", smbFile.getName());
							}

							String filename = smbFile.getName();
							String retourUpload = MyUtil.uploadFlux(targetURL, filename, flux, jSessionId, logger, tmpfields, version);
							response.setReponse(response.getReponse() + retourUpload + "\n");
							fileUploaded++;
							
							// The file is deleted after uploadFlux returns, whatever text it
							// returned.
							if (deleteAfterUpload) {
								logger.info("deleting :" + smbFile.getCanonicalPath());
								smbFile.delete();
							}
							logger.info("retour : '" + retourUpload+"'");
						}
						else {
							// -11 is recorded only when a rejected file comes before any upload;
							// later uploads in the same loop do not clear it.
							if (fileUploaded == 0) {
								response.setErrCode(-11);
								response.setErrLib("no files with content found");
							}
						}
					}
				} else {
					response.setErrCode(-10);
					response.setErrLib("no files founded");
				}
			} catch (IOException exception) {
				response.setErrCode(-24);
				response.setErrLib(exception.getMessage());
				logger.warn(exception.getMessage());
			}
		}
		
		return response;
	}

	/**
	 * Lancement de Activisu.
	 * 
	 * @return Le résultat.
	 */
	@Override
	public CommandeResponse onStartActivisu(String requete) {
		// Starts a fixed executable through onStartApplication, using the folder and arguments
		// given in the request.
		String cmd = "IVS.exe";
		
		return onStartApplication(cmd, requete);
	}

	/**
	 * Lancement de Meyefit depuis PDM.
	 * 
	 * @return Le résultat.
	 */
	@Override
	public CommandeResponse onStartMeyefit(String requete) {
		// Same launch path as the method above, with a different fixed executable.
		String cmd = "pdm.exe";
		
		return onStartApplication(cmd, requete);
	}

	/**
	 * The request gives "path=..." for the folder and one "args[]=..." line per argument, kept in
	 * order, e.g. "path=C:\App\" then "args[]=-a" then "args[]=b"; the launch does not wait for
	 * the program to end.
	 */
	private CommandeResponse onStartApplication(String cmd, String requete) {
		
		// Lecture du paramètre 'requete'
		List<String> args = new ArrayList<String>();
		String path = "";
		if (!requete.isEmpty()) {
			String[] lignes = requete.split("\n");
			for (String ligne : lignes) {
				int pos = ligne.indexOf("=");
				if (pos > 0) {
					String clef = ligne.substring(0, pos).trim();
					String val = ligne.substring(pos + 1);

					if ("path".equals(clef)) {
						path= val;
					}
					else if ("args[]".equals(clef)) {
						args.add(val);
					}
				}
			}
		}
		
		return onStartLocalProcessMSWindows(cmd, path, args, false);
	}

	/**
	 * Lancer le exécutable en local avec un résultat et une erreur potentielle.
	 * 
	 * @param cmd
	 *            le exécutable
	 * @param path
	 *            le répertoire de l'exécutable
	 * @param args
	 *            les arguments de la commande
	 * @param waitForProcessEnd
	 *            en attente la fin ou non
	 * @return Le résultat éventuelle et l'erreur
	 */
	private CommandeResponse onStartLocalProcessMSWindows(String cmd, String path, List<String> args, boolean waitForProcessEnd) {
		// errCode starts at 0 and stays 0 only if the folder and the command are both non-empty.
		CommandeResponse response = new CommandeResponse();
		response.setErrCode(0);

		// Contrôle
		if (path == null || path.isEmpty()) {
			response.setErrCode(-1);
			response.setErrLib("erreur d'arguments dans la fonction");
		}
		else if (cmd == null || cmd.isEmpty()) {
			response.setErrCode(-1);
			response.setErrLib("erreur d'argument dans la fonction");
		}
		
		if (response.getErrCode() == 0) {
			path = path.trim();
			// The folder is joined to the command only when it ends with "/" or "\"; otherwise the
			// command is used as given.
			if (path.endsWith("/") || path.endsWith("\\")) {
				cmd = path + cmd;
			}
			
			logger.info("in onStartLocalProcessMSWindows('" + cmd + "', '" + args + "')");
			
			List<String> commandList = new ArrayList<String>();
			commandList.add(cmd);
			for (String string : args) {
				commandList.add(string);
			}
			
			// Joins the command and its arguments with spaces into one command line, keeping a
			// trailing space: "C:\App\X.exe", "-a", "b" gives "C:\App\X.exe -a b ".
			String finaleCommande = "";
			for (String string : commandList) {
				finaleCommande += string + " ";
			}
			logger.debug("the command is : '" + finaleCommande+"'");

			logger.info("Starting");
			// The response is replaced by the result of createChildProcess.
			response = createChildProcess(finaleCommande, waitForProcessEnd);
			logger.info("started");
		}
		
		return response;
	}

	/**
	 * Lancer le exécutable en local avec un résultat et une erreur potentielle.
	 * 
		 * @param cmd
		 *            le exécutable
		 * @param path
		 *            le répertoire de l'exécutable
		 * @param args
		 *            les arguments de la commande
		 * @param waitForProcessEnd
		 *            en attente la fin ou non
		 * @return Le résultat éventuelle et l'erreur
		 */
		private CommandeResponse onStartLocalProcess(String cmd, String path, List<String> args, boolean waitForProcessEnd) {
			// Runs the same checks and path joining as onStartLocalProcessMSWindows, then starts
			// the program with ProcessBuilder, which keeps each argument a separate list element
			// instead of one joined command line.
			CommandeResponse response = new CommandeResponse();
			response.setErrCode(0);
			
			// Contrôle
			if (path == null || path.isEmpty()) {
				response.setErrCode(-1);
				response.setErrLib("erreur d'arguments dans la fonction");
			}
			else if (cmd == null || cmd.isEmpty()) {
				response.setErrCode(-1);
				response.setErrLib("erreur d'argument dans la fonction");
			}
			
			if (response.getErrCode() == 0) {
				path = path.trim();
				if (path.endsWith("/") || path.endsWith("\\")) {
					cmd = path + cmd;
				}

				logger.info("in onStartLocalProcess('" + cmd + "', '" + args + "')");

				List<String> commandList = new ArrayList<String>();
				commandList.add(cmd);
				for (String string : args) {
					commandList.add(string);
				}

				ProcessBuilder processBuilder = new ProcessBuilder(commandList);
				logger.debug("the command is : " + commandList.toString());

				// stderr is merged into stdout; the started process's output is not read and the
				// method does not wait for it.
				processBuilder.redirectErrorStream(true);

				try {
					processBuilder.start();
					logger.info("started");
				} catch (IOException e) {
					logger.error(e.getMessage() + e.getStackTrace());

					// A start failure is reported as -1 with the exception message.
					response.setErrCode(-1);
					response.setErrLib(e.getMessage());
				}
			}
		
		return response;
	}

	/**
	 * Lance la commande via CreateProcess de Kernel32.
	 * 
	 * @param cmd
	 * @param waitForProcessEnd
	 * @return
	 */
	private CommandeResponse createChildProcess(String cmd, boolean waitForProcessEnd) {

		// Starts the command line through Kernel32 CreateProcess, so on failure the Windows error
		// code and its system message text can be returned.
		String szCmdline = cmd;
		CommandeResponse response = new CommandeResponse();

		WinNT.HANDLEByReference childStdInRead = new WinNT.HANDLEByReference();
		WinNT.HANDLEByReference childStdOutWrite = new WinNT.HANDLEByReference();

		WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();

		WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();

		// 256 is STARTF_USESTDHANDLES, which makes CreateProcess take the child's standard input,
		// output and error handles from startupInfo.
		final int STARTF_USESTDHANDLES = 256;
		// cb must hold the STARTUPINFO size in bytes for CreateProcess to accept the structure.
		startupInfo.cb = new WinDef.DWORD(startupInfo.size());
		startupInfo.hStdError = childStdOutWrite.getValue();
		startupInfo.hStdOutput = childStdOutWrite.getValue();
		startupInfo.hStdInput = childStdInRead.getValue();
		startupInfo.dwFlags |= STARTF_USESTDHANDLES;

		// CREATE_NEW_PROCESS_GROUP makes the child the root of its own process group, so console
		// control events sent to this process's group do not reach it.
		final WinDef.DWORD CREATE_NEW_PROCESS_GROUP = new WinDef.DWORD(0x00000200);

		WinDef.DWORD dwCreationFlags = CREATE_NEW_PROCESS_GROUP;
		// With a null application name, the executable is the first token of the command line; the
		// true argument lets the child inherit inheritable handles.
		if (!Kernel32.INSTANCE.CreateProcess(null, szCmdline, null, null, true, dwCreationFlags, null, null, startupInfo,
				processInformation)) {
			// On failure, errCode gets GetLastError, and FormatMessage allocates a buffer holding
			// the system's text for that code, which becomes errLib.
			response.setErrCode(Kernel32.INSTANCE.GetLastError());
			PointerByReference buffer = new PointerByReference();
			Kernel32.INSTANCE.FormatMessage(Kernel32.FORMAT_MESSAGE_FROM_SYSTEM | Kernel32.FORMAT_MESSAGE_ALLOCATE_BUFFER, null, response.getErrCode(), 0, buffer, 0, null);
			response.setErrLib(buffer.getValue().getWideString(0));
		}
		else {
			if (waitForProcessEnd) {
				logger.warn("Attente de la fin du process ...");
				// With waitForProcessEnd, the call blocks with no timeout until the child exits.
				Kernel32.INSTANCE.WaitForSingleObject(processInformation.hProcess, Kernel32.INFINITE);
			}
			else {
				logger.info("pas d'attente de fin du proces");
			}

			// Closing both handles releases this process's references only; the child keeps
			// running.
			Kernel32.INSTANCE.CloseHandle(processInformation.hProcess);
			Kernel32.INSTANCE.CloseHandle(processInformation.hThread);
		}

		return response;
	}

	/**
	 * Téléchargement des fichiers venant de Web Intellio.
	 */
	@Override
	public CopieResponse downloadToLocal(String requete, String jSessionId) {
		// The request is parsed by RequeteDownloadFichiers; without a URL, an empty response is
		// returned and nothing is downloaded.
		CopieResponse response = new CopieResponse();

		RequeteDownloadFichiers requeteDownloadFichiers = new RequeteDownloadFichiers(requete);
		
		if (requeteDownloadFichiers.getUrl() != null) {
			
			// Recherche du répertoire local
			String path = MyUtil.calculPath("MEO-WIO");
			
			// Lancement du traitement
			WebIntellioDownloader downloader = new WebIntellioDownloader(requeteDownloadFichiers, jSessionId, path);
			downloader.evaluate();
			
			// Affectation du répertoire en réponse
			response.setReponse(path);
		}
		
		return response;
	}

	/**
	 * Searches for a printer with a name that contains the printerName.
	 * 
	 * @param printerName
	 * @return the PrintService for the found printer, null if no printer was found.
	 */
	public static PrintService findPrintService(String printerName) {
		// Matching is case-insensitive by substring: "laser" matches "HP LaserJet 400"; the first
		// match in the order returned by PrinterJob.lookupPrintServices wins, and null means no
		// service matched.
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
}
