/*
 * Builds one multipart/form-data POST and returns the reply lines. The constructor opens the
 * connection and sets the content type and cookies. write opens the request body only when the
 * first part or the terminator is sent, so extra headers must be added before that. finish writes
 * the closing boundary, requires status 200 and reads the reply, so it comes last and only once.
 */
package com.sollanor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Envoi d'une requête POST multipart/form-data (champs et fichiers) avec les cookies donnés.
 */
public class MultipartUtility {

    private static final Logger logger = Logger.getLogger(MultipartUtility.class);

    private static final String LINE_FEED = "\r\n";

    /**
     * The same value goes into the Content-Type header and into every part delimiter, and it
     * changes with the creation time of each instance.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset, Map<String, String> cookies) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Null values are skipped and "; " separates only the kept entries: {a=1, b=null, c=2}
        // gives "a=1; c=2"; if nothing is kept, no Cookie header is set.
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (entry.getValue() != null) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        if (cookie.length() > 0) {
            httpConn.setRequestProperty("Cookie", cookie.toString());
        }
    }

    /**
     * Call this before any part is added: once the body stream is open, HttpURLConnection refuses
     * new request properties.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, String fileName, String content) throws IOException {
        addFilePart(fieldName, fileName, content.getBytes(charset));
    }

    public void addFilePart(String fieldName, File uploadFile, String fileName) throws IOException {
        addFilePart(fieldName, fileName, Files.readAllBytes(uploadFile.toPath()));
    }

    private void addFilePart(String fieldName, String fileName, byte[] content) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        // The bytes go out as they are; the write just above has already opened the stream, so it
        // is not null here.
        outputStream.write(content);
        write(LINE_FEED);
    }

    private void write(String texte) throws IOException {
        if (outputStream == null) { // connexion ouverte au premier envoi : les en-têtes restent modifiables avant
            outputStream = httpConn.getOutputStream();
        }
        outputStream.write(texte.getBytes(charset));
    }

    /**
     * Termine la requête et lit la réponse du serveur.
     *
     * @return les lignes de la réponse
     */
    public List<String> finish() throws IOException {
        // Two trailing dashes mark the end; if no part was added, this call also opens the stream
        // and the body holds only the terminator.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        int status = httpConn.getResponseCode();
        // Any other code, even another 2xx, disconnects and fails without reading the body.
        if (status != HttpURLConnection.HTTP_OK) {
            logger.error("Réponse du serveur en erreur : " + status);
            httpConn.disconnect();
            throw new IOException("Le serveur a répondu : " + status);
        }
        List<String> response = new ArrayList<>();
        // Lines are decoded with the request charset and kept without terminators; an empty body
        // gives an empty list.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        }
        httpConn.disconnect();
        return response;
    }
}
