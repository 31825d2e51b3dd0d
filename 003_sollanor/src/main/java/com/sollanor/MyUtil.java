/*
 * Static helpers for a client that reads files over SMB and HTTP, posts multipart uploads, builds
 * timestamped temp paths and manages PowerShell scripts and execution policy. HTTP calls
 * authenticate with a JSESSIONID cookie, and uploads send a User-Agent that carries the given
 * version. Each upload has two overloads: one returns the raw response lines and throws
 * IOException, and a wrapper joins those lines with \n and logs any failure instead of throwing.
 * getBytesFromUrl reads a stream opened by getInputStreamFromUrl, and initJcif sets global jcifs
 * Config properties used by jcifs SMB access.
 */
package com.sollanor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

public class MyUtil {

    /**
     * The quoted parts are literal text and HH is a 24-hour clock, so names are precise only to
     * the minute and two scans in the same minute get the same name.
     */
    private static final DateFormat SCAN_DATE_FORMAT = new SimpleDateFormat("'scan-'yyyy-MM-dd-HH-mm'.png'");
    /**
     * Used by changeExecutionPolicy and deleteOldScript; most other methods log through a Logger
     * passed by the caller.
     */
    private static final Logger logger = Logger.getLogger(MyUtil.class);

    /**
     * @param file : le fichier
     * @return le contenu du fichier, les lignes sont séparées par un \n
     * @throws IOException : exception
     */
    public static String getContent(SmbFile file) throws IOException {
        String result = "";
        String line = "";
        BufferedReader reader = null;
        try {
            // InputStreamReader is given no charset, so bytes are decoded with the platform
            // default.
            reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(file)));
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing \n, including the last, so a file "a\r\nb" yields
                // "a\nb\n" and an empty file yields "".
                result += line + "\n";
            }
        } finally {
            // Closing the reader also closes the SMB stream it wraps, even when reading failed.
            IOUtils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * @param fileUrl    : l'adresse du fichier
     * @param jSessionId : le sessionID déjà obtenu ou null
     * @param logger     : un logger
     * @return un byte buffer du fichier
     */
    public static ByteBuffer getBytesFromUrl(String fileUrl, String jSessionId, Logger logger) {
        // Stays null if the download throws IOException, so callers must check for null.
        ByteBuffer result = null;
        logger.info("fileUrl: " + fileUrl + " + session:" + jSessionId);
        try {
            // The whole response body is read into memory before being wrapped.
            result = ByteBuffer.wrap(IOUtils.toByteArray(MyUtil.getInputStreamFromUrl(fileUrl, jSessionId)));
            logger.info("MyUtil::getBytesFromUrl: " + result.remaining() + " bytes fetched");
        } catch (IOException e) {
            logger.error("I/O Exception", e);
        }
        return result;
    }

    /**
     * @param url         : l'adresse du site distant
     * @param fileName    : le nom du fichier
     * @param fileContent : le contenu du fichier
     * @param jSessionId  : le jsession, pour l'authentification
     * @param fields      : les champs du formulaire
     * @param version     : version du logiciel. repris dans le user-agent du post.
     * @throws IOException
     */
    public static List<String> uploadFlux(String url, String fileName, String fileContent, String jSessionId, HashMap<String, String> fields, String version) throws IOException {
        String charset = "UTF-8";
        String requestURL = url;
        HashMap<String, String> cookies = new HashMap<String, String>();
        // The session is sent as the JSESSIONID cookie to authenticate the post.
        cookies.put("JSESSIONID", jSessionId);
        MultipartUtility utility = new MultipartUtility(requestURL, charset, cookies);
        utility.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

        // CollectionUtils.isEmpty is true for null or empty, so fields may be null and then only
        // the file part is sent.
        if (!CollectionUtils.isEmpty(fields)) {
            for (String clef : fields.keySet()) {
                String value = fields.get(clef);
                utility.addFormField(clef, value);
            }
        }
        // The file part is always named "fileupload" and is added after every form field.
        utility.addFilePart("fileupload", fileName, fileContent);

        List<String> response = utility.finish();
        return response;
    }

    /**
     * An IOException is logged only by its message at warn level; the exception is thrown before
     * any line is appended, so the result is then "".
     */
    public static String uploadFlux(String url, String fileName, String fileContent, String jSessionId, Logger logger, HashMap<String, String> fields, String version) {
        String retour = "";
        try {
            List<String> response = uploadFlux(url, fileName, fileContent, jSessionId, fields, version);
            for (String s : response) {
                retour += s + "\n";
            }
        } catch (IOException e) {
            logger.warn(e.getMessage());
        }
        return retour;

    }

    /**
     * Same sequence as uploadFlux, but the part is read from a file on disk and sent under
     * uploadedFilename rather than the file's own name.
     */
    public static List<String> uploadScannedFlux(File file, String uploadedFilename, String url, String jSessionId, HashMap<String, String> fields, String version) throws IOException {
        String charset = "UTF-8";
        String requestURL = url;
        HashMap<String, String> cookies = new HashMap<String, String>();

        cookies.put("JSESSIONID", jSessionId);
        MultipartUtility utility = new MultipartUtility(requestURL, charset, cookies);
        utility.addHeaderField("User-Agent", "MyEasyLocalService-" + version);

        // This null-and-size check gives the same result as the isEmpty check in uploadFlux.
        if (fields != null && fields.size() > 0) {
            for (String clef : fields.keySet()) {
                String value = fields.get(clef);
                utility.addFormField(clef, value);
            }
        }

        utility.addFilePart("fileupload", file, uploadedFilename);

        List<String> response = utility.finish();
        return response;
    }

    public static String uploadScannedFlux(File file, String url, String jSessionId, Logger logger, HashMap<String, String> fields, String version) {
        String retour = "";
        try {
            // The uploaded name is generated from the current minute through SCAN_DATE_FORMAT.
            List<String> response = uploadScannedFlux(file, SCAN_DATE_FORMAT.format(new Date()), url, jSessionId, fields, version);
            for (String s : response) {
                retour += s + "\n";
            }
        } catch (IOException e) {
            // Unlike the other wrapper, this logs the full stack trace at error level; the method
            // then returns "".
            logger.error("Erreur lors de l'envoi du fichier " + file.getAbsolutePath() + " vers l'URL " + url, e);
        }
        return retour;
    }

    public static void initJcif(Logger logger) {
        // Makes jcifs resolve host names through DNS only.
        Config.setProperty("resolveOrder", "DNS");

        // SMB responses are awaited for at most 5000 milliseconds.
        Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
    }

    public static boolean testFluxActivisu(String flux) {
        boolean retour = false;
        // Null input gives false; any string containing the marker, anywhere in it, gives true.
        if (flux != null && flux.contains("_UMSJOB=")) {
            retour = true;
        }
        return retour;
    }

    /**
     * @param prefix : préfixe
     * @return retourne un path de la forme "c:/Utilisateurs/user/AppData/Local/Temp/prefix + ddMMyyyy-hhmmss-S/"
     */
    public static String calculPath(String prefix) {
        // The prefix is appended directly after the temp directory path, and the result ends with
        // a separator so callers can add file names; S is the unpadded millisecond field.
        String path = FileUtils.getTempDirectoryPath() + prefix + getTs("ddMMyyyy-hhmmss-S") + System.getProperty("file.separator");
        return path;
    }

    /**
     * @param dateformat le format de la date :  ddMMyyyy-hhmmss
     * @return le timestamps du moment
     */
    public static String getTs(String dateformat) {
        // A new formatter is built on each call, from whatever pattern the caller passes.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                dateformat);
        return dateFormat.format(new Date());
    }

    /***
     * @param fileUrl : l'adresse du fichier
     * @param jSessionId : le  jSessionId
     * @return une inputStream du fichier
     * @throws IOException
     *
     */
    public static InputStream getInputStreamFromUrl(String fileUrl, String jSessionId) throws IOException {
        URL url = new URL(fileUrl);
        URLConnection urlConnection = url.openConnection();
        // Without a session id the request is sent with no cookie.
        if (jSessionId != null) {
            urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
        }
        // The stream is returned open; whoever reads it is responsible for closing it.
        return urlConnection.getInputStream();
    }

    /**
     * Change la valeur d'ExecutionPolicy à RemoteSigned si elle n'est pas déjà définie à un des ces valeurs :
     * - Bypass
     * - Unrestricted
     * - RemoteSigned
     * Exemple de commande : powershell.exe -Command "Set-ExecutionPolicy -Scope CurrentUser -ExecutionPolicy RemoteSigned"
     */
    public static void changeExecutionPolicy() {
        try {
            // Write-Host prints the current policy name as a line on standard output.
            String command = "powershell.exe -Command \"Write-Host $(Get-ExecutionPolicy)\"";
            Process powerShellProcess = Runtime.getRuntime().exec(command);
            // Closing standard input so PowerShell does not wait for input before it runs.
            powerShellProcess.getOutputStream().close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Every output line is tested; for example "Restricted" is not one of the three
                // accepted values, so the policy is set to RemoteSigned for the CurrentUser scope.
                if (!("Bypass".equals(line) || "Unrestricted".equals(line) || "RemoteSigned".equals(line))) {
                    // The query process is allowed to finish before the set command starts.
                    powerShellProcess.waitFor();
                    command = "powershell.exe -Command \"Set-ExecutionPolicy -Scope CurrentUser -ExecutionPolicy RemoteSigned\"";
                    powerShellProcess = Runtime.getRuntime().exec(command);
                    powerShellProcess.getOutputStream().close();
                    // Waits for the change to finish so the log line below follows it.
                    powerShellProcess.waitFor();
                    logger.info("ExecutionPolicy changed from " + line + " to RemoteSigned");
                } else {
                    logger.info("Valeur non modifiée d'ExecutionPolicy = " + line);
                }
            }
            reader.close();
        } catch (IOException e) {
            logger.warn("IOException", e);
        } catch (InterruptedException e) {
            logger.warn("InterruptedException", e);
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * newLine writes the platform line separator; flushing and closing are left to the caller.
     */
    public static void writeLines(BufferedWriter bw, String[] lines) throws IOException {
        for (String line : lines) {
            bw.write(line);
            bw.newLine();
        }
    }


    public static void deleteOldScript(int version, String scriptPrefixe, String scriptExtension) {
        // Only versions below the current one are removed: version 3 deletes prefix1 and prefix2
        // with the extension, and version 1 or less deletes nothing.
        for (int i = 1; i < version; i++) {
            File oldVersion = new File(MyEasyLocalServiceConfiguration.getConfigDir(), scriptPrefixe + i + scriptExtension);
            if (oldVersion.exists()) {
                // A failed delete is not logged and does not stop the loop.
                if (oldVersion.delete()) {
                    logger.error("Suppression ancienne version du script PowerShell :  " + scriptPrefixe + i + scriptExtension);
                }
            }
        }
    }

    public static StringBuilder basePowerShell(String script) {
        StringBuilder command = new StringBuilder();

        // The script path is quoted so a config directory containing spaces stays one argument.
        command.append("powershell.exe -File");
        command.append(" \"");
        // The script name is appended right after the config directory, with no separator added
        // here.
        command.append(MyEasyLocalServiceConfiguration.getConfigDir());
        command.append(script);
        command.append("\"");

        // Returns the builder open, so callers can append script arguments before running it.
        return command;
    }

}
