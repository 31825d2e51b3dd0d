/*
 * Static helpers shared by the service. They read SMB files through JCIFS, fetch and post data
 * over HTTP with a JSESSIONID cookie, build timestamped names and paths, and run PowerShell or the
 * assistance executable through Runtime.exec. The upload helpers come in pairs: a throwing variant
 * builds a multipart request with MultipartUtility and returns the response lines. A wrapper
 * variant joins those lines with newlines and, on IOException, logs and returns an empty string.
 * initJcif sets global JCIFS properties through Config.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class MyUtil {

	/**
	 * Quoted parts are literal, giving names of the form scan-yyyy-MM-dd-HH-mm.png at minute
	 * resolution, so two scans in the same minute get the same name.
	 */
	private static final DateFormat SCAN_DATE_FORMAT = new SimpleDateFormat("'scan-'yyyy-MM-dd-HH-mm'.png'");
	private static final Logger logger = Logger.getLogger(MyUtil.class);

	/**
	 * Reads with the platform default charset. Every line, including the last, ends with \n, and
	 * an empty file gives an empty string. try-with-resources closes the stream on both success
	 * and error.
	 */
	public static String getContent(SmbFile smbFile) throws IOException {
		String content = "";
		String line = "";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbFile)));) {
			while ((line = br.readLine()) != null) {
				content += line + "\n";
			}
		}
		return content;
	}

	/**
	 * Returns the whole body wrapped in a ByteBuffer positioned at 0, or null after logging if
	 * opening or reading fails. A null jSessionId sends no cookie.
	 */
	public static ByteBuffer getBytesFromUrl(String fileUrl, String jSessionId, Logger logger) {
		logger.info("fileUrl: " + fileUrl + " + session:" + jSessionId);
		try (InputStream is = getInputStreamFromUrl(fileUrl, jSessionId)) {
			final ByteBuffer byteBuffer = ByteBuffer.wrap(IOUtils.toByteArray(is));
			logger.info("MyUtil::getBytesFromUrl: " + byteBuffer.remaining() + " bytes fetched");
			return byteBuffer;
		} catch (final IOException ioe) {
			logger.error("I/O Exception", ioe);
		}
		return null;
	}

	/**
	 * Sends the extra form fields first, then the text content as the file part named fileupload,
	 * with the session cookie and a User-Agent of MyEasyLocalService- plus version. A null or
	 * empty fields map adds no form fields. The list holds the response lines returned by finish.
	 */
	public static List<String> uploadFlux(String url, String filename, String content, String jSessionId, HashMap<String, String> fields, String version) throws IOException {
		final HashMap<String, String> reqCookies = new HashMap<>();
		reqCookies.put("JSESSIONID", jSessionId);
		final MultipartUtility multipart = new MultipartUtility(url, StandardCharsets.UTF_8.name(), reqCookies);
		multipart.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

		if (!CollectionUtils.isEmpty(fields)) {
		    for (String clef : fields.keySet()) {
				String value = fields.get(clef);
			    multipart.addFormField(clef, value);
	        }
		}
		multipart.addFilePart("fileupload", filename, content);
		return multipart.finish();
	}

	public static String uploadFlux(String url, String filename, String content, String jSessionId, Logger logger, HashMap<String, String> fields, String version) {
		String retour = "";
		List<String> retourPost;
		try {
			// If this throws, the loop never runs, so the result is the empty string after a
			// warn-level log of the message only.
			retourPost = uploadFlux(url, filename, content, jSessionId, fields, version);
			for (String line : retourPost) {
				retour += line + "\n";
			}
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
		return retour;

	}

	/**
	 * Same request as the text upload, but the File is streamed and sent under uploadedFilename
	 * instead of its own name.
	 */
	public static List<String> uploadScannedFlux(File file, String uploadedFilename, String url, String jSessionId, HashMap<String, String> fields, String version) throws IOException {
		final HashMap<String, String> reqCookies = new HashMap<>();
		reqCookies.put("JSESSIONID", jSessionId);
		final MultipartUtility multipart = new MultipartUtility(url, StandardCharsets.UTF_8.name(), reqCookies);
		multipart.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

		if (fields != null && fields.size() > 0) {
		    for (String clef : fields.keySet()) {
				String value = fields.get(clef);
			    multipart.addFormField(clef, value);
	        }
		}
		multipart.addFilePart("fileupload", file, uploadedFilename);
		return multipart.finish();
	}

	/**
	 * Envoi un fichier scanné vers le serveur
	 * 
	 * @param file
	 *            fichier scanné
	 * @param url
	 *            url de POST
	 * @param jSessionId
	 *            cookie de session
	 * @param logger
	 *            log4j logger
	 * @return le retour du post, sinon chaine vide
	 */
	public static String uploadScannedFlux(File file, String url, String jSessionId, Logger logger, HashMap<String, String> fields, String version) {
		String retour = "";
		try {
			// The server receives a name built from the current time, not the local file name.
			final List<String> retourPost = uploadScannedFlux(file, SCAN_DATE_FORMAT.format(new Date()), url, jSessionId, fields, version);
			for (String line : retourPost) {
				retour += line + "\n";
			}
		} catch (IOException e) {
			logger.error("Erreur lors de l'envoi du fichier " + file.getAbsolutePath() + " vers l'URL " + url, e);
		}
		return retour;
	}

	/**
	 * Paramètrage de Jcif
	 */
	public static void initJcif() {
		// Hosts are resolved through DNS only, and SMB responses time out after 5000 ms.
		Config.setProperty("resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
	}

	/**
	 * True only for a non-null flux containing _UMSJOB=.
	 */
	public static boolean testFluxActivisu(String flux) {
		boolean retour = false;
		if (flux != null && flux.contains("_UMSJOB="))
			retour = true;
		return retour;
	}

	public static String calculPath(String nom) {
		// Concatenates the temp directory path, nom, a timestamp down to the millisecond and a
		// trailing separator; nothing is created on disk.
		return FileUtils.getTempDirectoryPath() + nom + getTs("ddMMyyyy-hhmmss-S") + System.getProperty("file.separator");
	}

	public static String getTs(String format) {
		// A new formatter per call, so concurrent callers never share one; an invalid pattern
		// throws IllegalArgumentException.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		final Date date = new Date();
		return dateFormat.format(date);
	}

	public static InputStream getInputStreamFromUrl(String fileUrl, String jSessionId) throws IOException {
		final java.net.URL url = new URL(fileUrl);
		final URLConnection urlConnection = url.openConnection();
		// The Cookie header is set only for a non-null jSessionId; the caller must close the
		// returned stream.
		if (jSessionId != null)
			urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
		return urlConnection.getInputStream();
	}

	/**
	 * Changement de la Powershell ExecutionPolicy pour obtenir RemoteSigned
	 */
	public static void changeExecutionPolicy() {
		try {
			// A first PowerShell process prints the current policy. Bypass, Unrestricted and
			// RemoteSigned are left alone; any other output line leads to a second process that
			// sets RemoteSigned for the CurrentUser scope.
			String cmd = "powershell.exe -Command \"Write-Host $(Get-ExecutionPolicy)\"";
			Process powerShellProcess = Runtime.getRuntime().exec(cmd);
			// Closing stdin right away keeps PowerShell from waiting for input.
			powerShellProcess.getOutputStream().close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

			String readLine;
			while ((readLine = reader.readLine()) != null) {

				readLine = readLine.trim();// dispose whitespaces or weird
										   // characters
				if ("Bypass".equals(readLine) || "Unrestricted".equals(readLine) || "RemoteSigned".equals(readLine))
					logger.info("Valeur non modifiée d'ExecutionPolicy = " + readLine);

				else {
					// Waits for the query process before starting the set command.
					powerShellProcess.waitFor();
					cmd = "powershell.exe -Command \"Set-ExecutionPolicy -Scope CurrentUser -ExecutionPolicy RemoteSigned\"";
					powerShellProcess = Runtime.getRuntime().exec(cmd);
					powerShellProcess.getOutputStream().close();
					powerShellProcess.waitFor();
					logger.info("ExecutionPolicy changed from " + readLine + " to RemoteSigned");

				}
			}
			reader.close();
		} catch (IOException ex) {
			logger.warn("IOException", ex);
		} catch (InterruptedException ex) {
			logger.warn("InterruptedException", ex);
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void writeLines(BufferedWriter bw, String[] lignes) throws IOException {
		// Every entry is followed by the platform line separator, including the last.
		for (String ligne : lignes) {
			bw.write(ligne);
			bw.newLine();
		}
	}
	
	public static void deleteOldScript(final int maxCount, final String scriptPrefixe, final String scriptExtension) {
		
		// Deletes prefix+i+extension in the config directory for i from 1 to maxCount-1; for
		// example, maxCount 3 with prefix s and .ps1 removes s1.ps1 and s2.ps1. Missing files are
		// skipped, and a failure on one file is logged without stopping the loop.
		for (int i=1; i < maxCount; i++) {
			final File f = new File(MyEasyLocalServiceConfiguration.getConfigDir(), scriptPrefixe + i + scriptExtension);
			try {
				final boolean deleted = Files.deleteIfExists(f.toPath());
				if (deleted)
					logger.error("Suppression ancienne version du script PowerShell :  " + f.getAbsolutePath());
			} catch (final IOException ioe) {
				logger.error("Erreur suppression (" + f.getAbsolutePath() + ") - " + ioe.getMessage());
			}
		}
	}
	
	public static StringBuilder basePowerShell(final String script) {
		// Produces powershell.exe -File followed by the quoted path getConfigDir()+script. The two
		// parts are joined directly, so getConfigDir must end with a separator. Callers can append
		// arguments to the returned builder.
		final StringBuilder shell = new StringBuilder();
		shell.append("powershell.exe -File");
		shell.append(" \"");
		shell.append(MyEasyLocalServiceConfiguration.getConfigDir());
		shell.append(script);
		shell.append("\"");
		return shell;
	}
	
	// AnyDesk --version
	// assistance.exe --version
	public static String getAssistanceVersion(final boolean isMacOs) {
		final String logicielAssistance = MyEasyLocalServiceConfiguration.getInstance().getAssistance();
		// When an assistance tool is configured, no command runs; the result is the label
		// infogérée or Spéciale depending on isInfogerance.
		if (StringUtils.isNotEmpty(logicielAssistance)) {
			logger.info("Logiciel d'assistance : " + logicielAssistance);
			return (MyEasyLocalServiceConfiguration.getInstance().isInfogerance() ? "infogérée" : "Spéciale");
		}
		String command = "";
		if (isMacOs)
			command = getAssistanceDir(isMacOs) + "/AnyDesk --version";
		else
			command = "\"" + getAssistanceDir(isMacOs) + "\\assistance.exe\" --version";
		// Stays null if the command fails or prints nothing; otherwise it holds the last output
		// line.
		String assistanceVersion = null;
		try {
			final Process process = Runtime.getRuntime().exec(command);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String readLine;
			while ((readLine = reader.readLine()) != null)
				assistanceVersion = readLine;
			reader.close();
		} catch (final IOException ex) {
			logger.error("Erreur lors de l'execution de (" + command + ") - erreur : " + ex.getMessage());
		}
		if (StringUtils.isNotEmpty(assistanceVersion)) {
			// ne garde que le numéro de version si la sortie contient d'autres informations
			final Pattern pattern = Pattern.compile("\\d+(\\.\\d+)*"); 
			final Matcher matcher = pattern.matcher(assistanceVersion);
			if (matcher.find() && !assistanceVersion.equals(matcher.group())) {
				logger.warn("Version brut  : " + assistanceVersion);
				assistanceVersion = matcher.group();
			}
		}
		return assistanceVersion;
	}

	public static String getAssistanceDir(final boolean isMacOs) {
		// On Windows the working directory is used, unless it contains Sources_Reflex, in which
		// case the fixed install bin directory replaces it.
		String assistanceDir = isMacOs ? "/Applications/assistance.app/Contents/MacOS" : System.getProperty("user.dir");
		logger.info("assistanceDir : " + assistanceDir);
		final String patern = "Sources_Reflex";
		if (!isMacOs && assistanceDir.contains(patern)) {
			assistanceDir = "C:\\Program Files (x86)\\MyEasyLocalService\\bin";
			logger.info(patern + " -> assistanceDir : " + assistanceDir);
		}
		return assistanceDir;
	}
	
	public static File getAssistanceTempFile() {
		final String tempDir = System.getProperty("java.io.tmpdir");
		// Builds a platform-specific executable name inside java.io.tmpdir; the file need not
		// exist.
		String assistanceFile = Platform.isMac() ? "AnyDesk" : "assistance_reflex.exe";
		return new File(tempDir, assistanceFile);
	}

	public static File fileAssistanceVersion() {
		final String tempDir = System.getProperty("java.io.tmpdir");
		// A fixed file name in the temp directory; nothing is created here.
		return new File(tempDir, "ls_update_assistance.txt");
	}
}
