/*
 * Sends XML request strings to the native WebIntellio2 library on Windows and returns its XML
 * reply. It builds an XML error message locally when the OS is unsupported, the library is
 * missing, the lock times out or the call fails. Calls are serialized by a fair lock. When the
 * library reports error 271 for a default-size buffer, the code reads the minimal size from the
 * reply and sends a second f_RecupMessage request with a larger buffer under the same lock. It
 * then returns the original message taken out of that second reply.
 */
package com.sollanor.intellio;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ApiWebIntellio {

	private final Logger logger = Logger.getLogger(ApiWebIntellio.class);
	private final String osName = System.getProperty("os.name");

	/**
	 * Captures the first run of digits after a colon in the error label of an error-271 reply;
	 * that number is the minimal buffer size used for the retry.
	 */
	private static final Pattern BUFFER_ERROR_PATTERN = Pattern.compile(
			"<codeErreur>271</codeErreur>.*?<libelleErreur>[^<]+?:(\\d+)[^<0-9]+:\\d+", Pattern.DOTALL);

	/**
	 * Takes the program name and the first f_ function tag from a request; both are copied into
	 * the retry request.
	 */
	private static final Pattern QUERY_PATTERN = Pattern.compile(
			"<programme>([^<]+).*?<fonction>\\s*<(f_[^>]+)>", Pattern.DOTALL);

	private static final int BASE_BUFFER_SIZE = 10_240;
	/**
	 * Requests named in UNRESUMABLE_OPERATIONS get this larger buffer from the start instead of
	 * going through the retry path.
	 */
	private static final int UNRESUMABLE_OPERATIONS_BUFFER_SIZE = 10_485_760;
	private static final List<String> UNRESUMABLE_OPERATIONS = Collections.unmodifiableList(Arrays.asList("f_EnvoyerToutesFactures"));

	/**
	 * Captures the first WIMESSAGE element nested inside the outer one in the retry reply.
	 */
	private static final Pattern BUFFER_ERROR_PAYLOAD_PATTERN = Pattern.compile(
			"<WIMESSAGE>.*?(<WIMESSAGE>.*?</WIMESSAGE>).*</WIMESSAGE>", Pattern.DOTALL);

	private static final String UNSUPPORTED_OS_RESPONSE = createErrorMessage("MEO2001",
			"Système d'exploitation non pris en charge");
	private static final String LIBRARY_NOT_FOUND_RESPONSE = createErrorMessage("MEO2002",
			"Bibliothèque WebIntellio introuvable");

	private JnaWebIntellio jnaWebIntellio;
	/**
	 * A fair lock, so threads waiting for the library acquire it in the order they arrived.
	 */
	private final Lock libraryLock = new ReentrantLock(true);

	/**
	 * Search paths are registered only on Windows; the library itself is loaded later, on the
	 * first execute.
	 */
	public ApiWebIntellio() {
		if (this.osName.startsWith("Windows")) {
			this.logger.info("user.dir=" + System.getProperty("user.dir"));

			NativeLibrary.addSearchPath("WebIntellio2", "C:\\WebIntellio\\");
			NativeLibrary.addSearchPath("WebIntellio2", "D:\\WebIntellio\\");
			NativeLibrary.addSearchPath("WebIntellio2", "E:\\WebIntellio\\");
		} else {
			this.logger.warn("WebIntellio: OS non supporté.");
		}
	}

	/**
	 * Loads the library lazily. While the library is missing this returns null, and the next call
	 * tries again.
	 */
	private JnaWebIntellio getLib() {
		if (this.jnaWebIntellio == null) {
			this.jnaWebIntellio = JnaWebIntellio.Util.getInstance();
		}
		return this.jnaWebIntellio;
	}

	/**
	 * Requires the library field to be set, which execute ensures by calling getLib first.
	 */
	private String doQuery(String xml, int bufferSize) {
		try {
			if (! this.libraryLock.tryLock(1, TimeUnit.MINUTES)) {
				this.logger.warn("Expiration du délai d'attente lors de l'accès à la bibliothèque");
				return createErrorMessage("MEO2005", "Impossible d'obtenir un verrou pour l'accès à la bibliothèque WebIntellio");
			}
		}
		catch (InterruptedException e) {
			this.logger.warn("Erreur lors de la tentative d'acquisition du verrou d'accès à la bibliothèque");
			return createErrorMessage("MEO2005", "Impossible d'obtenir un verrou pour l'accès à la bibliothèque WebIntellio");
		}

		// The finally below releases the lock once per acquisition, including when an Error is
		// rethrown or the nested call returns.
		try {
			byte[] rawXml = xml.getBytes(StandardCharsets.ISO_8859_1);
			byte[] requestBuffer = new byte[rawXml.length + 1];
			System.arraycopy(rawXml, 0, requestBuffer, 0, rawXml.length);
			requestBuffer[requestBuffer.length - 1] = 0; // String Java non NULL-terminée, mais la DLL en attend une.

			final byte[] responseBuffer = new byte[bufferSize];
			// On input this holds the buffer capacity; the DLL overwrites it with the reply length
			// that is read below.
			final NativeLongByReference responseBufferSize = new NativeLongByReference(new NativeLong(bufferSize));

			this.logger.info("appel de WI_Executer()\nRequête\u00a0: " + xml + "\n, taille de réponse max: " + bufferSize);

			Integer result = null;
			try {
				result = this.jnaWebIntellio.WI_Executer(requestBuffer, responseBuffer, responseBufferSize);
				this.logger.info("Code retour DLL: " + result);
			} catch (final Exception e) {
				this.logger.error("Exception lors de l'appel à la DLL", e);
			} catch (final Error e) {
				this.logger.fatal("Une erreur critique est survenue durant l'appel à la DLL", e);
				throw e;
			}

			// A null result means the call threw an Exception, which was logged above.
			if (null == result || result == -1) {
				return createErrorMessage("MEO2003", "Aucune réponse de la DLL WebIntellio");
			}

			final int responseSize = responseBufferSize.getValue().intValue();
			this.logger.info("Taille de la réponse\u00a0: " + responseSize + " octet(s)");

			if (responseSize < 1) {
				return createErrorMessage("MEO2004", "La DLL a renvoyé une réponse vide");
			}

			String response = new String(Arrays.copyOfRange(responseBuffer, 0, responseSize), StandardCharsets.ISO_8859_1);

			Matcher m = BUFFER_ERROR_PATTERN.matcher(response);
			if (! m.find()) {
				return response;
			}

			// Only a call made with the default size is retried; a reply from a call made with
			// another size, such as the retry itself, is returned as is.
			if (bufferSize != BASE_BUFFER_SIZE) {
				this.logger.error("Erreur 271 sur taille de buffer non standard (" + bufferSize + ") → pas de nouvelle tentative");
				return response;
			}

			// erreur 271 : buffer de réponse trop petit
			// il faut pouvoir le redimmensionner pour pouvoir faire f_RecupMessage
			final int minimalBufferSize = Integer.valueOf(m.group(1));
			this.logger.warn("Buffer alloué trop petit, taille minimale\u00a0: " + minimalBufferSize);

			m = QUERY_PATTERN.matcher(xml);
			if (! m.find()) {
				this.logger.warn("Impossible d'extraire les informations nécessaire à f_RecupMessage de la requête originale, abandon");
				return response;
			}

			final String originalProgram = m.group(1);
			final String originalFunction = m.group(2);

			// This nested call re-enters the reentrant lock that this thread already holds. Size
			// examples: a minimal size of 4000 gives 8000, and a minimal size of 100 gives 400,
			// because at least 300 extra bytes are added.
			response = doQuery(
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
							+ "<WIMESSAGE>\r\n"
							+ "\t<programme>" + originalProgram + "</programme>\r\n"
							+ "\t<requete>\r\n"
							+ "\t<premierPlan>0</premierPlan>\r\n"
							+ "\t<fonction>\r\n"
							+ "\t\t<f_RecupMessage>\r\n"
							+ "\t\t\t<versionMessage>0001</versionMessage>\r\n"
							+ "\t\t\t<ordreEnErreur>" + originalFunction + "</ordreEnErreur>\r\n"
							+ "\t\t</f_RecupMessage>\r\n"
							+ "\t</fonction>\r\n"
							+ "\t</requete>\r\n"
							+ "</WIMESSAGE>",
							minimalBufferSize + Math.max(minimalBufferSize, 300));

			m = BUFFER_ERROR_PAYLOAD_PATTERN.matcher(response);

			if (! m.find()) {
				this.logger.error("Impossible de désencapsuler la réponse suite à seconde interrogation: \n" + response);
				return response;
			}

			// Only the nested message is returned, behind a new XML declaration.
			return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" + m.group(1);
		}
		finally {
			this.libraryLock.unlock();
		}
	}

	/**
	 * Checks the platform and the library before any lock is taken; each failure returns a fixed
	 * error message.
	 */
	public String execute(final String requete) {
		if (! Platform.isWindows())
		{
			return UNSUPPORTED_OS_RESPONSE;
		}
		if (null == getLib()) {
			return LIBRARY_NOT_FOUND_RESPONSE;
		}

		return doQuery(requete, isUnresumable(requete)
				? UNRESUMABLE_OPERATIONS_BUFFER_SIZE
				: BASE_BUFFER_SIZE);
	}

	/**
	 * Matches only the literal opening tag, with no attributes or spaces inside it.
	 */
	private boolean isUnresumable(final String requete) {
		for (final String operation : UNRESUMABLE_OPERATIONS) {
			if (requete.contains("<" + operation + ">")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The code and the message are inserted without escaping; every caller here passes fixed text.
	 */
	private static String createErrorMessage(String errorCode, String errorMessage)
	{
		return "<?xml version=\"1.0\" encoding=\"utf8\"?>\n"
				+ "<!DOCTYPE WIMESSAGE>\n"
				+ "<WIMESSAGE>\n"
				+ " <programme>MyEasyLocalService</programme>\n"
				+ " <resultat>\n"
				+ "  <codeErreur>" + errorCode + "</codeErreur>\n"
				+ "  <libelleErreur>" + errorMessage + "</libelleErreur>\n"
				+ " </resultat>\n"
				+ "</WIMESSAGE>";

	}

}
