/*
 * Lists the scanners on the machine and scans one document on request, through either TWAIN (the
 * mmscomputing Scanner API) or WIA (PowerShell scripts that the class writes into the
 * configuration directory the first time they are needed). Both listing paths return one
 * newline-separated string of device names, and in test mode fake devices are appended to it. On
 * the PowerShell scan path a script runs, its OK/KO output lines are read, and the saved image is
 * uploaded. On the TWAIN scan path a callback writes a PNG temp file and uploads it, then releases
 * a latch that the request thread is blocked on. The only state kept across requests is the static
 * constants and logger; each scan builds its own response object.
 */
package com.sollanor.twainscanner;

import com.sollanor.MyEasyLocalService;
import com.sollanor.MyEasyLocalServiceConfiguration;
import com.sollanor.MyUtil;
import com.sollanor.business.ScanImageResponse;
import com.sollanor.business.ScannerConfigResponse;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

/**
 * Gère la communication entre les scanners et MEO.
 */
public class TwainScannerLocalService {

	/**
	 * Class-wide log4j logger, assigned once in the static initialiser below.
	 */
	private static final Logger logger;

	/**
	 * Scanner factices disponibles uniquement en mode test.
	 */
	private final static String
		UNAVAILABLE_SCANNER = "[TEST] Indisponible",
		FAILURE_SCANNER = "[TEST] Échec",
		CANCELED_SCANNER = "[TEST] Annulation",
		IMAGE_SCANNER = "[TEST] Image";

	/**
	 * Shared message for every logged IOException in this class.
	 */
	private final static String IOEXCEPTION = "IOException";

	static {
		logger = Logger.getLogger(TwainScannerLocalService.class);
	}

	/**
	 * Récupération de la configuration des scanners
	 * 
	 * @param isPowerShell true si le scanner doit être en mode WIA/PowerShell plutôt que Twain
	 * @return Une liste des scanners dispo sous forme de chaine séparée par des \n ou null si une erreur
	 */
	public ScannerConfigResponse onScannerConfig(boolean isPowerShell) {
		String scannerConfig;
		// Only the flag picks the back end. Both helpers return null on failure and otherwise a
		// possibly empty string.
		if(!isPowerShell) {
			scannerConfig = scannerConfigTwain();
		}
		else {
			scannerConfig = scannerConfigPowerShell();
		}
		// A null list means detection threw. An empty but non-null list still produces a response,
		// with an empty configuration string.
		if(scannerConfig == null) {
			return null;
		}
		ScannerConfigResponse res;
		res = new ScannerConfigResponse();
		res.setScannerConfig(scannerConfig);
		return res;
	}

	/**
	 * Détection des scanners WIA/PowerShell disponibles sur une machine
	 * Utilisation d'un script PowerShell
	 * 
	 */
	private String scannerConfigPowerShell() {
		// The version is part of the script file name (detect_scan_2.ps1). The creation helper
		// only writes a file that is absent, so changing this number is what makes edited script
		// text reach machines that already hold an older file.
		final int VERSION = 2;
		final String SCRIPT_PREFIXE = "detect_scan_";
		final String SCRIPT_EXTENSION = ".ps1";
		MyUtil.deleteOldScript(VERSION, SCRIPT_PREFIXE, SCRIPT_EXTENSION);
		String scriptName = SCRIPT_PREFIXE + VERSION + SCRIPT_EXTENSION;
		if(!creationScriptConfigIfNotExist(scriptName)) {
			return null;
		}
		BufferedReader reader = null;
		Process powerShellProcess;
		try {
			// The command is passed as one string, so Runtime.exec splits it on whitespace into
			// arguments.
			powerShellProcess =
					Runtime.getRuntime().exec(MyUtil.basePowerShell(scriptName).toString());
			// Standard input is closed at once so that the PowerShell child does not wait on an
			// open redirected stdin.
			powerShellProcess.getOutputStream().close();
			String line;
			reader =
					new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
			StringBuilder scanners = new StringBuilder();
			// The script prints a table whose header is ScannerName with a dashed underline. For
			// the output "ScannerName", "-----------", "Scanner A", "" the result is just "Scanner
			// A", and several names are joined with \n.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if(!StringUtil.isEmpty(line)) {
					//le header est "ScannerName" et le séparateur des entêtes "-----------"
					if(!"ScannerName".equals(line) && !"-----------".equals(line)) {
						logger.info("Scanner PowerShell disponible : " + line);
						if(scanners.length() > 0) {
							scanners.append("\n");
						}
						scanners.append(line);
					}
				}
			}
			// Standard output is read to its end before waitFor, so the child cannot block on a
			// full output pipe while this thread waits. The exit code is not looked at.
			reader.close();
			powerShellProcess.waitFor();
			ajoutScannerTestMode(scanners);
			return scanners.toString();
		} catch (IOException e) {
			logger.warn(IOEXCEPTION, e);
		} catch (InterruptedException e) {
			logger.warn("InterruptedException", e);
			// The interrupt flag is set again so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Détection des scanners Twain disponibles sur une machine
	 * 
	 */
	private String scannerConfigTwain () {
		Scanner scanner = null;
		try {
			StringBuilder scanners = new StringBuilder();
			// getDevice and getDeviceNames may throw ScannerIOException. That is turned into a
			// null return, which onScannerConfig passes on as a null response.
			scanner = Scanner.getDevice();
			//Récupère la liste des scanners
			for(String deviceName : scanner.getDeviceNames()) {
				// Null or empty names are skipped, and a separator goes only between kept names.
				if(deviceName != null && deviceName.length() > 0) {
					//lister les scanners
					logger.info ("Scanner Twain disponible : " + deviceName);
					if(scanners.length() > 0) {
						scanners.append("\n");
					}
					scanners.append(deviceName);
				}
			}
			ajoutScannerTestMode(scanners);
			return scanners.toString();
		} catch (ScannerIOException e) {
			logger.warn("Exception", e);
		}
		return null;
	}

	/**
	 * Ajoute à la fin de la liste des scanners quatre scanners factices.
	 * Cette méthode est sans effet si MEO n'est pas en mode test.
	 * 
	 */
	private void ajoutScannerTestMode(StringBuilder scanners) {
		//Si en mode test, des scanners fictifs sont ajoutés à la fin
		if(MyEasyLocalService.isTestMode()) {
			// Each fake name is preceded by \n, even when the list is empty. With no real scanner
			// the string therefore starts with an empty line, followed by the four test names.
			scanners.append("\n");
			scanners.append(UNAVAILABLE_SCANNER);
			scanners.append("\n");
			scanners.append(FAILURE_SCANNER);
			scanners.append("\n");
			scanners.append(CANCELED_SCANNER);
			scanners.append("\n");
			scanners.append(IMAGE_SCANNER);
		}
	}

	/**
	 * Scan d'un document par un scanner PowerShell
	 * ou Twain.
	 * 
	 * @param httpServletRequest La requête contenant les information supplémentaires.
	 * @return Une réponse contenant l'URI de l'image ou null si une erreur s'est produite.
	 */
	public ScanImageResponse onScanImage(HttpServletRequest httpServletRequest) {
		// Only the exact value "true" selects PowerShell. A missing parameter, or a value such as
		// "TRUE", goes to TWAIN.
		boolean isPowerShell = "true".equals(httpServletRequest.getParameter("powerShell"));
		if(!isPowerShell) {
			return onScanImageTwain(httpServletRequest);
		}
		else {
			return onScanImagePowerShell(httpServletRequest);
		}
	}

	/**
	 * Runs the WIA scan script for the requested device and settings and reads its OK/KO verdict.
	 * On success it uploads the image file the script saved. It returns null only when the script
	 * cannot be created, or on an I/O error or interruption.
	 */
	private ScanImageResponse onScanImagePowerShell(HttpServletRequest httpServletRequest) {
		ScanImageResponse res;
		res = new ScanImageResponse();
		final String jSessionId = httpServletRequest.getParameter("jSessionId");
		final String uploadUrl = httpServletRequest.getParameter("uploadUrl");
		final String device = httpServletRequest.getParameter("device");
		final String fileDbPath = httpServletRequest.getParameter("path");
		final String clientId = httpServletRequest.getParameter("clientId");
		final String visiteGroupId = httpServletRequest.getParameter("visiteGroupId");
		final String factureId = httpServletRequest.getParameter("factureId");
		// A missing or empty filename becomes "". The other parameters stay null when they are
		// absent.
		final String filename = (httpServletRequest.getParameter("filename") != null) && (httpServletRequest.getParameter("filename").length() >0) ? httpServletRequest.getParameter("filename") : "" ;
		final String modeScan = httpServletRequest.getParameter("modeScan");
		final String color = httpServletRequest.getParameter("color");
		final String resolution = httpServletRequest.getParameter("resolution");
		final String brightness = httpServletRequest.getParameter("brightness");
		final String contrast = httpServletRequest.getParameter("contrast");
		// The scan script is versioned by name (scanWIA_3.ps1) for the same reason as the
		// detection script.
		final int VERSION = 3;
		final String SCRIPT_PREFIXE = "scanWIA_";
		final String SCRIPT_EXTENSION = ".ps1";
		MyUtil.deleteOldScript(VERSION, SCRIPT_PREFIXE, SCRIPT_EXTENSION);
		final String scriptName = SCRIPT_PREFIXE + VERSION + SCRIPT_EXTENSION;
		if(!creationScriptScanImageIfNotExist(scriptName)) {
			return null;
		}
		Process powerShellProcess;
		BufferedReader reader = null;
		try {
			// une liste d'arguments : chaque valeur reste un seul argument
			String[] command = {"powershell.exe", "-File", MyEasyLocalServiceConfiguration.getConfigDir() + scriptName,
					"-modeScan", argumentPowerShell(modeScan), "-scannerName", argumentPowerShell(device),
					"-color", argumentPowerShell(color), "-resolution", argumentPowerShell(resolution),
					"-brightness", argumentPowerShell(brightness), "-contrast", argumentPowerShell(contrast)};
			// The logged command shows the values after escaping, exactly as they are handed to
			// exec.
			logger.info(String.join(" ", command));
			// The array form of exec gives each element as one argument. On Windows the JVM still
			// rebuilds a single command line from them, which is why every value goes through
			// argumentPowerShell.
			powerShellProcess = Runtime.getRuntime().exec(command);
			// The focus thread starts right after launch and runs alongside the output reading
			// below. It makes up to three attempts, 500 ms apart, to raise the WIA acquisition
			// window.
			setFocusOnPowerShellWindow(true);
			powerShellProcess.getOutputStream().close();
			String line;
			reader = new BufferedReader(new InputStreamReader(
					powerShellProcess.getInputStream()));
			// Each line whose first two characters are KO or OK updates the response, so the last
			// such line wins. "OK C:\tmp\x.png" gives errCode 0 and response "C:\tmp\x.png". A KO
			// line gives errCode -1, errLib set to the whole line, and the untrimmed remainder as
			// the response.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if(!StringUtil.isEmpty(line)) {
					logger.info("scanImage "+line);
					// Lines shorter than two characters are only logged. The script's diagnostic
					// lines begin with "Scanner" or "Change", so they never match.
					if (line.length() >=2) {
						if ("KO".equals(line.substring(0,2))) {
							res.setErrCode(-1);
							res.setErrLib(line);
							res.setResponse(line.substring(2));
						}
						else if ("OK".equals(line.substring(0,2))) {
							res.setErrCode(0);
							res.setResponse(line.substring(2).trim());
						}
					}
				}
			}
			if (res.getErrCode() == 0) {
				//l'image a été scannée
				final HashMap<String, String> fields;
				// These are the form fields sent with the upload. A present factureId adds itself
				// and sets convert to "true"; otherwise convert is "false".
				fields = new HashMap<String, String>();
				fields.put("path", fileDbPath);
				fields.put("filename", filename);
				fields.put("clientId", clientId);
				fields.put("visiteId", visiteGroupId);
				fields.put("reLoadFile", "false");
				fields.put("scan", "true");
				if (factureId != null) {
					fields.put("factureId", factureId);
					fields.put("convert", "true");
				}
				else {
					fields.put("convert", "false");
				}
				//On vérifie que le fichier existe
				File tempFile = new File(res.getResponse());
				// The path comes from the script's OK line. If no file is there, the response
				// carries a message instead, while errCode stays 0.
				if (tempFile.exists()) {
					logger.info("upload file to MEO server");
					//Chargement vers MEO
					String result =
							MyUtil.uploadScannedFlux(tempFile, uploadUrl, jSessionId,
									logger, fields, MyEasyLocalService.getVersion());
					logger.info("file uploaded to MEO server");
					// The temp file is deleted only after the upload returns. A failed delete
					// leaves the file in place without any warning.
					if (tempFile.delete()) {
						logger.info("delete : " + tempFile.getPath());
					}
					// On success the response changes from the local path to whatever string the
					// upload returned.
					res.setResponse( result );
				}	else {
					String message = "Le fichier " + res.getResponse() + " n'exite pas";
					logger.info(message);
					res.setResponse( message );
				}
			}

			// The output loop has already reached end of stream, so the upload happens before the
			// process is reaped by waitFor.
			reader.close();
			
			powerShellProcess.waitFor();
			return res;
		} catch (IOException e) {
			logger.warn(IOEXCEPTION, e);
		} catch (InterruptedException e) {
			logger.warn("InterruptedException", e);
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Sous Windows, Runtime.exec entoure de guillemets un argument qui contient un espace
	 * mais y laisse ses guillemets tels quels : chacun est échappé (avec les \ qui le précèdent)
	 * pour que la valeur reste un seul argument.
	 */
	private static String argumentPowerShell(String valeur) {
		// Every run of backslashes followed by a quote has its backslashes doubled, and the quote
		// becomes \". For example, a"b becomes a\"b, and a\"b becomes a\\\"b. String.valueOf turns
		// a null value into the text "null". Off Windows the value passes through unchanged.
		return Platform.isWindows() ? String.valueOf(valeur).replaceAll("(\\\\*)\"", "$1$1\\\\\"") : String.valueOf(valeur);
	}

	/**
	 * Returns at once; all the work happens on a new thread. With wait true it makes up to three
	 * enumeration passes, each after a 500 ms sleep (about 1.5 s at most). With wait false it
	 * makes a single pass with no delay. Window titles are matched as lower-case substrings of the
	 * target title.
	 */
	public void setFocusOnPowerShellWindow(Boolean wait) {
		final String lookedUpWindowTitle = "acquisition des données";
		final User32 user32 = User32.INSTANCE;

		Thread setFocusOnPowerShellWindow = new Thread(new Runnable() {
			// Set by the enumeration callback and checked by the retry loop, so one match stops
			// later passes.
			boolean found;

			public void run() {
				logger.info("Tentative de focus sur la fenêtre " + lookedUpWindowTitle);
				int maxTries;
				if(wait) {
					maxTries = 3;
				}
				else {
					maxTries = 1;
				}
				// A pass that finds the window ends the retries. The current pass still finishes
				// enumerating every window.
				for (int tries = 0; !found && (tries < maxTries); ++tries) {
					if(wait) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// EnumWindows calls back once for each top-level window. Returning true
					// continues the enumeration, so every window whose title matches is raised,
					// not just the first.
					user32.EnumWindows(new WinUser.WNDENUMPROC() {
						public boolean callback(WinDef.HWND hWnd, Pointer arg) {
							// Titles are read into a 512-char buffer, so longer ones are
							// truncated. Native.toString stops at the first NUL.
							char[] windowText = new char[512];
							user32.GetWindowText(hWnd, windowText,
									windowText.length);
							String wText = Native.toString(windowText)
									.toLowerCase();
							// filtre les fenêtres
							if (!wText.isEmpty()) {
								if (wText.contains(lookedUpWindowTitle)) {
									try {
										// This produces a synthetic input event of zero wheel
										// steps just before SetForegroundWindow. Windows grants
										// foreground changes only to processes that meet
										// conditions such as having received the last input event.
										Robot r = new Robot();
										r.mouseWheel(0);
									} catch (AWTException e) {
										e.printStackTrace();
									}
									logger.info("La fenêtre "
											+ wText
											+ " ressemble à une fenêtre "
											+ lookedUpWindowTitle
											+ ", passage au premier plan");
									user32.SetForegroundWindow(hWnd);
									// The -1 insert-after handle is the Win32 HWND_TOPMOST value.
									// SWP_NOSIZE and SWP_NOMOVE keep the size and position, so
									// only the z-order changes.
									user32.SetWindowPos(
											hWnd,
											new WinDef.HWND(
													Pointer.createConstant(-1)),
											0, 0, 0, 0, WinUser.SWP_NOSIZE | WinUser.SWP_NOMOVE);
									found = true;
								}
							}
							return true;
						}
					}, null);
				}
			}
		});
		setFocusOnPowerShellWindow.start();
	}

	/**
	 * Scan d'un document par un scanner Twain.
	 * 
	 * @param httpServletRequest La requête contenant les information supplémentaires.
	 * @return Une réponse contenant l'URI de l'image ou l'état du scan.
	 */
	public ScanImageResponse onScanImageTwain(HttpServletRequest httpServletRequest) {
		// The response object is written by the callback, which may run on another thread, and
		// read by this thread after the latch opens. The latch starts at 1, so one countDown
		// releases the waiter.
		final ScanImageResponse res = new ScanImageResponse();

		//Utilisé pour attendre la réception de l'image dans le scanner
		final CountDownLatch latch = new CountDownLatch(1);
		final String jSessionId = httpServletRequest.getParameter("jSessionId");
		final String uploadUrl = httpServletRequest.getParameter("uploadUrl");
		final String device = httpServletRequest.getParameter("device");
		final String fileDbPath = httpServletRequest.getParameter("path");
		final String clientId = httpServletRequest.getParameter("clientId");
		final String visiteGroupId = httpServletRequest.getParameter("visiteGroupId");
		final String factureId = httpServletRequest.getParameter("factureId");
		final String filename = (httpServletRequest.getParameter("filename") != null) && (httpServletRequest.getParameter("filename").length() >0) ? httpServletRequest.getParameter("filename") : "" ;

		// A non-null image is written to a PNG temp file, uploaded, and the file deleted; the
		// response becomes the upload result. A null image makes the state string the response.
		// Every path through onScan ends with exactly one countDown.
		TwainScannerCallback scannerCallback = new TwainScannerCallback() {
			@Override
			public void onScan(BufferedImage image, String state) {
				if (image != null) {
					File tempFile;
					try {
						//TODO Quelle est le meilleur endroit ou enregistrer le scan lors de son traitement ?
						tempFile = File.createTempFile("MELSScanFile", ".png");
						// ImageIO.write returns false when it has no writer for the format,
						// leaving the temp file empty. The length check below catches that case.
						ImageIO.write(image, "png", tempFile);
					} catch (IOException e) {
						logger.warn("Erreur lors de la récupération des données d'image", e);
						res.setResponse("Failure");
						latch.countDown();
						return;
					}
					// An empty file is not uploaded. The response becomes "Failure" and the waiter
					// is released.
					if(tempFile.length() == 0) {
						logger.warn("Le fichier scanné est vide, abandon");
						res.setResponse("Failure");
						latch.countDown();
						return;
					}

					final HashMap<String, String> fields;
					fields = new HashMap<String, String>();
					fields.put("path", fileDbPath);
					fields.put("filename", filename);
					fields.put("clientId", clientId);
					fields.put("visiteId", visiteGroupId);
					fields.put("reLoadFile", "false");
					fields.put("scan", "true");
					if (factureId != null) {
						fields.put("factureId", factureId);
						fields.put("convert", "true");
					}
					else {
						fields.put("convert", "false");
					}

					//Chargement vers MEO
					logger.info("upload file to MEO server");
					// The upload runs before the latch is counted down, so the request thread
					// returns only after the server has answered.
					final String result =
							MyUtil.uploadScannedFlux(tempFile, uploadUrl, jSessionId,
									logger, fields, MyEasyLocalService.getVersion());
					logger.info("file uploaded to MEO server");
					logger.info(tempFile.toString());
					// The result of the delete is ignored.
					tempFile.delete();
					res.setResponse( result );
				}
				else {
					res.setResponse(state);
				}
				//Attente levée : la requête est terminée
				latch.countDown();
			}
		};

		// The fake devices call the callback directly on this thread, so the latch opens without
		// anyone waiting and res is returned as is. Any other device name, even in test mode,
		// falls through to TWAIN.
		if(MyEasyLocalService.isTestMode()) {
			if(UNAVAILABLE_SCANNER.equals(device)) {
				//Transmet que l'image est indisponible
				scannerCallback.onScan(null, "Unavailable");
				//Attente levée : la requête est terminée
				return res;
			}
			else if(CANCELED_SCANNER.equals(device)) {
				//Transmet que l'utilisateur à annulé
				scannerCallback.onScan(null, "Canceled");
				//Attente levée : la requête est terminée
				return res;
			}
			else if(FAILURE_SCANNER.equals(device)) {
				//Transmet un échec
				scannerCallback.onScan(null, "Failure");
				//Attente levée : la requête est terminée
				return res;
			}
			else if(IMAGE_SCANNER.equals(device)) {
				//Envoi une image test
				InputStream is = MyEasyLocalService.getTestImage();
				try {
					// ImageIO.read returns null when no reader matches the stream. In that case
					// the callback stores "Success" as the response without uploading anything.
					scannerCallback.onScan(ImageIO.read(is), "Success");
				} catch (IOException ioe) {
					//Erreur en lisant l'image test
					logger.warn("Error while sending test image", ioe);
					// A read error reports "Failure". The finally block still closes the stream
					// before the return.
					scannerCallback.onScan(null, "Failure");
					//Attente levée : la requête est terminée
					return res;
				} finally {
					//Libère l'inputstream du fichier
					IOUtils.closeQuietly(is);
				}
				// Reached after a successful test-image pass; the response holds the upload result
				// or "Success".
				return res;
			}
		}

		try {

			//On crée une connexion Twain avec le scanner demandé
			@SuppressWarnings("resource")
			TwainService twainService = new TwainService(device, scannerCallback);

			try {
				//Lance l'acquisition de l'image
				if(logger.isDebugEnabled()){
					logger.debug("Lancement de l'acquisition depuis le scanner");
				}
				// The latch.await below has no timeout. This thread resumes only when the callback
				// given to TwainService counts the latch down, or when the wait is interrupted.
				twainService.acquire();
				if(logger.isDebugEnabled()){
					logger.debug("Attente de la fin de l'acquisition des données");
				}
				//L'attente se termine une fois l'image obtenue ou dans le cas d'un échec
				latch.await();
				if(logger.isDebugEnabled()){
					logger.debug("Fin du processus d'acquisition");
				}
			} finally {
				//Libère la ressource Twain
				twainService.release();
				// This runs in finally, so the TWAIN source is released even when the acquisition
				// or the wait fails.
				twainService = null;
			}
			
		} catch (InterruptedException e) {
			//L'attente a été interrompue
			logger.warn("Exception", e);
		} catch (ScannerIOException e) {
			logger.warn("Erreur lors de l'interaction avec le scanner", e);
			// Calling the callback with null sets the response to "Failure". After an
			// interruption, by contrast, the response keeps whatever the callback had set,
			// possibly nothing.
			scannerCallback.onScan(null, "Failure");
		}
		// The method returns the same response object in every case and never returns null.
		return res;
	}

	/**
	 * Création du script de configuration des scanners PowerShell
	 * @return false si le fichier n'existe pas et qu'il n'a pas pu être créé.
	 */
	private boolean creationScriptConfigIfNotExist(String fileName) {
		// The script lives in the configuration directory under its versioned name.
		File sf = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
		if (!sf.exists()) {
			try {
				// createNewFile returns false when the file appeared after the exists check. That
				// case is logged and reported as false even though a file is now there.
				if (sf.createNewFile()) {
					try (final BufferedWriter bw =
							new BufferedWriter(new FileWriter(sf.getAbsoluteFile()))) {
						// The script lists each WIA device's Name property and outputs objects
						// with a single ScannerName property. PowerShell prints them as the
						// header-plus-dashes table parsed in scannerConfigPowerShell.
						String[] lines = new String[]{
								"$deviceManager = New-Object -ComObject WIA.DeviceManager",
								"",
								"# Récupérer la liste des scanners",
								"$scannerList = @()",
								"foreach ($deviceInfo in $deviceManager.DeviceInfos) {",
								"    $scannerList += $deviceInfo.Properties | Where-Object { $_.Name -eq \"Name\" } | Select-Object -ExpandProperty Value",
								"}",
								"",
								"# Associer les scanners avec les périphériques PnP correspondants",
								"$scannerInfoList = @()",
								"for ($i = 0; $i -lt $scannerList.Count; $i++) {",
								"    $scanner = $scannerList[$i]",
								"    $scannerInfoList += [PSCustomObject]@{",
								"        ScannerName = $scanner",
								"    }",
								"}",
								"",
								"# Afficher les informations",
								"$scannerInfoList"
						};
						// changeExecutionPolicy is called only when the script is newly created,
						// and before the writer closes. An IOException from either call reaches
						// the catch block and yields false.
						MyUtil.writeLines(bw, lines);
						MyUtil.changeExecutionPolicy();
					}
					return true;
				}

				logger.warn("Erreur Création du fichier "+fileName);
			} catch (IOException e) {
				logger.warn(IOEXCEPTION, e);
			}
			return false;

		}
		// An existing file is accepted as is; its content is not checked.
		return true;
	}

	/**
	 * Création du script de Scan des PowerShell
	 * 
	 * @return false si le fichier n'existe pas et qu'il n'a pas pu être créé.
	 */
	private boolean creationScriptScanImageIfNotExist(String fileName) {
		// Same create-once rule as the detection script, in the same configuration directory.
		File sf = new File(MyEasyLocalServiceConfiguration.getConfigDir(), fileName);
		if (!sf.exists()) {
			try {
				if (sf.createNewFile()) {
					try ( final BufferedWriter bw =
							new BufferedWriter(new FileWriter(sf.getAbsoluteFile()))) {
						// The parameter names match the switches built in onScanImagePowerShell.
						// The script picks the device whose name equals scannerName. With modeScan
						// "2" it opens the acquisition dialog; otherwise it sets each property
						// whose argument is non-empty and transfers directly. Its last line is
						// "OK" plus the path of the image saved under TEMP, or "KO" plus a
						// message.
						String[] lines = new String[] {
								"Param(",
								"[String]$modeScan,",
								"[String]$scannerName,",
								"[String]$color,",
								"[String]$resolution,",
								"[String]$brightness,",
								"[String]$contrast",
								")",
								"",
								"# Créer une instance de CommonDialog pour interagir avec le scanner",
								"$dialog = New-Object -ComObject WIA.CommonDialog",
								"",
								"$deviceManager = New-Object -ComObject WIA.DeviceManager",
								"",
								"# Récupérer la liste des scanners",
								"$scannerNameList = @()",
								"$scannerIdList = @()",
								"foreach ($deviceInfo in $deviceManager.DeviceInfos) {",
								"    $scannerNameList += $deviceInfo.Properties | Where-Object { $_.Name -eq \"Name\" } | Select-Object -ExpandProperty Value",
								"    $scannerIdList += $deviceInfo.DeviceID",
								"}",
								"",
								"# Retrouver l'id du scanner MEO par défaut",
								"$scannerInfoList = @()",
								"$idScanner = 0",
								"Write-Host \"Scanner configuré dans MEO\" $scannerName",
								"for ($i = 0; $i -lt $scannerNameList.Count; $i++) {",
								"    Write-Host \"Scanner detected\" ($i+1) $scannerNameList[$i]",
								"    if($scannerNameList[$i] -eq $scannerName) {",
								"        $idScanner = $scannerIdList[$i]",
								"        Write-Host \"Scanner identified\" $scannerName \"ID:\" $idScanner",
								"    }",
								"}",
								"if ($idScanner -eq 0) {",
								"    Write-Host \"KO\" \"Le scanner\" $scannerName \"n'est pas connecté.\"",
								"} else {",
								"    try {",
								"        $device = $deviceManager.DeviceInfos.Item($idScanner).connect()",
								"",
								"        if ($modeScan -eq \"2\") {",
								"            # Affiche la fenêtre Numériser au moyen de Brother DS-640 (la même que quand MEO est configuré en WIA)",
								"            # fonctionne mais les valeurs ci-dessous sont sans effet (sauf UseCommonUi)",
								"            # 4 WiaImageIntent : UnspecifiedIntent 0, ColorIntent 1, GrayscaleIntent 2, TextIntent 4",
								"            # 65536 WiaImageBias : MinimizeSize 65536, MaximizeQuality 131072",
								"            # \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\" FormatID",
								"            # 0 UseCommonUI : 0 (false) 1 (true) affiche une fenêtre supplémentaire pour sélectionner le scanner",
								"            # 1 (true) retourne une erreur si l'utilisateur à annuler (L'utilisateur a annulé)",
								"            $image = $dialog.ShowAcquireImage($device.Type, 4, 65536, \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\", 0, 1)",
								"        } else {",
								"            # Créer un objet pour le scanner sélectionné",
								"            $scanner = $device.Items.Item(1)",
								"",
								"            # Configurer les propriétés de numérisation",
								"            # WiaPropertyType 16 String, 5 Long, 4 UnsignedInteger, 15 ClassID",
								"            $scanner.Properties | ForEach-Object {",
								"                #Write-Host \"scanner PropertyID: $($_.PropertyID), Name: $($_.Name), Value: $($_.Value), WiaPropertyType: $($_.Type)\"",
								"                $oldValue = $_.Value",
								"                if ($_.PropertyID -eq 6146 -and $color) {",
								"                    $_.Value = $color  # 0 (défaut) Couleur, 1 Couleur, 2 Nuance de gris, 3 plante, 4 noir et blanc",
								"                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                }",
								"                if (($_.PropertyID -eq 6147 -or $_.PropertyID -eq 6148) -and $resolution)  {",
								"                    $_.Value = $resolution  # 100, 150, 200, 300, 400, 600, 1200",
								"                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                }",
								"                if ($_.PropertyID -eq 6154 -and $brightness) {",
								"                    $_.Value = $brightness  # 0 (défaut) à 50",
								"                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                }",
								"                if ($_.PropertyID -eq 6155 -and $contrast) {",
								"                    $_.Value = $contrast  # 0 (défaut) à 50",
								"                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                }",
								"                if ($_.PropertyID -eq 4104) {",
								"                    [String]$bitsPerPixel = \"1\" # 1 (défaut) à 24 mais plus on augmente plus le fichier est gros.",
								"                    $_.Value = $bitsPerPixel",
								"                    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                }",
								"                #if ($_.PropertyID -eq 4118) { # accès refusé en param de ShowAcquireImage ne change pas la taille",
								"                #    $BufferSize = \"65536\" # 65536 ou 131072 (defaut)",
								"                #    $_.Value = $BufferSize",
								"                #    Write-Host \"Change PropertyID: $($_.PropertyID), Name: $($_.Name), $($oldValue) to Value: $($_.Value)\"",
								"                #}",
								"            }",
								"            # Numériser directement le document",
								"            # {B96B3CAF-0728-11D3-9D7B-0000F81EF32E} FormatID",
								"            # 1 (true) retourne une erreur si l'utilisateur à annuler (L'utilisateur a annulé)",
								"            $image = $dialog.ShowTransfer($scanner, \"{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}\", 1)",
								"        }",
								"        $date = Get-Date -Format \"yyyyMMdd-HHmmss\"",
								"        $fname = ( $date + \".png\" )",
								"        #$env:TEMP est users\\appData\\local\\temp",
								"        $image.SaveFile(\"$env:TEMP/$fname\")",
								"        Write-Host \"OK\" $env:TEMP\\$fname",
								"    } catch {",
								"        $erreur = $($_.Exception.Message)",
								"        Write-Host \"KO\" $erreur",
								"    }",
								"}"
						};
						// As for the detection script, the execution-policy call happens only on
						// first creation.
						MyUtil.writeLines(bw, lines);
						MyUtil.changeExecutionPolicy();
					}
					return true;
				}
				logger.warn("Erreur Création du fichier "+fileName);
			} catch (IOException e) {
				logger.warn(IOEXCEPTION, e);
			}
			return false;

		}
		// An existing script is reused without comparing its content.
		return true;
	}

}
