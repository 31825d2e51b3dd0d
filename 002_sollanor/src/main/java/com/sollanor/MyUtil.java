package com.sollanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Static helpers for SMB reads, URL downloads with a JSESSIONID cookie, and multipart uploads.
 */
public class MyUtil {

	/**
	 * Produces names such as "scan-" + date + "-" + hour + "-" + minute + ".png". The resolution
	 * is one minute, so two scans within the same minute get the same name.
	 */
	private static final DateFormat SCAN_DATE_FORMAT = new SimpleDateFormat("'scan-'yyyy-MM-dd-HH-mm'.png'");

	/**
	 * Lecture du contenu d'un fichier
	 *
	 * @param sourceFile
	 * @return
	 * @throws IOException
	 */
	public static String getContent(SmbFile sourceFile) throws IOException {
		// Reads with the platform default charset. Every line, including the last, ends with "\n".
		// An empty file gives "".
		String chaine = "";
		String ligne = "";
		BufferedReader brIn = null;
		try {
			brIn = new BufferedReader(new InputStreamReader(new SmbFileInputStream(sourceFile)));
			while ((ligne = brIn.readLine()) != null) {
				chaine += ligne + "\n";
			}
		} finally {
			IOUtils.closeQuietly(brIn);
		}
		return chaine;
	}

    /**
     * Récupérer un ByteBuffer en liant à l'URL JSessionId
     * @param fileUrl : url du fichier désiré
     * @param jSessionId : jSessionId connecté
     * @param logger : logger
     * @return
     */
	public static ByteBuffer getBytesFromUrl(String fileUrl, String jSessionId, Logger logger) {
        // Returns null when the download fails, so callers must check. The buffer is wrapped at
        // position 0, so remaining() is the byte count.
        ByteBuffer bytes = null;

        logger.info("fileUrl: " + fileUrl + " + session:" + jSessionId);
        try (InputStream in = getInputStreamFromUrl(fileUrl, jSessionId)) {
            bytes = ByteBuffer.wrap(IOUtils.toByteArray(in));
            logger.info("MyUtil::getBytesFromUrl: " + bytes.remaining() + " bytes fetched");
        } catch (IOException e) {
            logger.error("I/O Exception", e);
        }
        return bytes;
    }

	/**
	 * Envoi d'un fichier au format multipart au servlet situé à l'URL requestURL
	 *
	 * @param requestURL
	 * @param fileFlux
	 * @param filePath
     * @param jSessionId
     * @param fields null possible
     * @param version
	 *
	 * @throws IOException
	 */
	public static List<String> uploadFlux(String requestURL, String fileFlux,
			String filePath, String jSessionId, HashMap<String,String> fields, String version) throws IOException {
		String charset = "UTF-8";
		
		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put("JSESSIONID", jSessionId);

		MultipartUtility multipart = new MultipartUtility(requestURL, charset, cookies);
                multipart.addHeaderField("User-Agent", "MyEasyLocalService-" +version);
		
				// Ajout des champs
		if (!CollectionUtils.isEmpty(fields)) {
			// Null or empty fields add no form fields. Fields always precede the file part, named
			// "fileupload".
			for (String clef : fields.keySet()) {
				String value = fields.get(clef);
				multipart.addFormField(clef, value);
			}
		}
		// ajout du fichier
		multipart.addFilePart("fileupload", fileFlux, filePath);

		return multipart.finish();
	}

	/**
	 * uploadFlux montant le résultat dans le retour
	 *
	 * @param requestURL
	 * @param fileFlux
	 * @param filePath
	 * @param jSessionId
	 * @param logger
     * @param fields
     * @param version
	 * @return
	 */
	public static String uploadFlux(String requestURL, String fileFlux,
			String filePath, String jSessionId, Logger logger, HashMap<String, String> fields, String version) {
		// Joins the server lines with "\n". On IOException it logs and returns "", the same value
		// as an empty reply.
		String retour = "";

		List<String> response;
		try {
			response = uploadFlux(requestURL, fileFlux,
					filePath, jSessionId, fields, version);
			for (String line : response) {
				retour += line + "\n";
			}
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
		return retour;
	}

	/**
	 * Envoi d'un fichier via un formulaire multipart/form-data
	 *
	 * @param binaryFile un fichier binaire
	 * @param uploadedFilename nom fourni pour le fichier
	 * @param requestURL le serveur qui recevra le fichier
	 * @param jSessionId la session JSESSIONID
	 * @param fields Optionel, peut être null
	 * @return le retour du serveur
	 * @throws IOException En cas d'erreur IO
	 */
	public static List<String> uploadScannedFlux(File binaryFile, String uploadedFilename,
													String requestURL, String jSessionId, HashMap<String,String> fields, String version) throws IOException {
		String charset = "UTF-8";

		HashMap<String, String> cookies = new HashMap<String, String>();
        cookies.put("JSESSIONID", jSessionId);

		MultipartUtility multipart = new MultipartUtility(requestURL, charset, cookies);
        multipart.addHeaderField("User-Agent", "MyEasyLocalService-" +version);

		if (fields != null && fields.size() > 0) {
			for (String clef : fields.keySet()) {
				String value = fields.get(clef);
				multipart.addFormField(clef, value);
			}
        }
		multipart.addFilePart("fileupload", binaryFile, uploadedFilename);

		return multipart.finish();
	}

	/**
	 * uploadScannedFlux montant le résultat dans le retour
	 * @param binaryFile un fichier binaire
	 * @param requestURL le serveur qui recevra le fichier
	 * @param jSessionId la session JSESSIONID
	 * @param logger un logger
	 * @param fields Optionel, peut être null
	 * @param version numéro de version du client
	 * @return le retour du serveur
	 */
	public static String uploadScannedFlux(File binaryFile, String requestURL, String jSessionId, Logger logger,
										HashMap<String, String> fields, String version) {
		String retour = "";
		List<String> response;
		try {
			// The uploaded file name comes from SCAN_DATE_FORMAT at the time of sending, not from
			// binaryFile.
			response = uploadScannedFlux(binaryFile, SCAN_DATE_FORMAT.format(new Date()), requestURL, jSessionId, fields, version);
			for (String line : response) {
				retour += line + "\n";
			}
		} catch (IOException ioe) {
			logger.error("Erreur lors de l'envoi du fichier " + binaryFile.getAbsolutePath() + " vers l'URL " + requestURL, ioe);
		}
		return retour;
	}

    /**
     * Initialise les paramètres par défaut de JCIF
     * @param logger logger
     */
	public static void initJcif(Logger logger) {
		// résolution de noms par DNS d'abord
		Config.setProperty("resolveOrder", "DNS");
    	// The SMB response timeout is in milliseconds, so 5000 is 5 seconds.
    	Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
	}

	/**
	 * Teste ce que répond le flux : si c'est bien un flux activisu ok
	 *
	 * @param fichier
	 * @return
	 */
	public static boolean testFluxActivisu(String fichier) {
		boolean retour = false;
		// A null input gives false. Otherwise any text containing "_UMSJOB=" counts as an Activisu
		// stream.
		if (fichier != null && fichier.contains("_UMSJOB=")) { //TODO : trouver un meilleur algorithme
			retour = true;
		}
		return retour;
	}

	/**
	 * Calcul d'un chemin temporaire en liaison jsession/id
	 *
	 * @param prefix
	 * @return
	 */
	public static String calculPath(String prefix) {
		// The result is the temp dir, then prefix, then a timestamp with milliseconds, and it ends
		// with the file separator so a file name can be appended directly.
		String path = FileUtils.getTempDirectoryPath() + prefix + getTs("ddMMyyyy-hhmmss-S") + System.getProperty("file.separator");
		return path;
	}

	/**
	 * Retourne une chaine formatée avec la date du jour
	 *
	 * @param format
	 * @return String formatée
	 */
	public static String getTs(String format) {
		// A new formatter is built on every call, using the current time and the default locale
		// and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date dd = new Date();
		return dateFormat.format(dd);
	}

	/**
	 * getInputSteamFromUrl ; Renvoie l'inputStream de l'url en liaison avec le jsessionid
	 * @param fileURL
	 * @param jSessionId
	 * @return
	 * @throws IOException
	 */
	public static InputStream getInputStreamFromUrl(String fileURL, String jSessionId) throws IOException{
		URL url = new URL(fileURL);
		  URLConnection uc = url.openConnection();
		// The session cookie is added only when jSessionId is non-null. Without it, the URL is
		// fetched anonymously.
		if (jSessionId != null) {
			uc.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
		}
		
		return uc.getInputStream();
	}




}
