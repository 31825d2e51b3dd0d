package com.sollanor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Downloads each document of a RequeteDownloadFichiers into a local directory. The session id goes
 * into each document URL and is also passed to MyUtil when the stream is opened. evaluate walks
 * the map and calls downloadDocument for each entry; each failure is logged and the loop moves on
 * to the next document.
 */
public class WebIntellioDownloader {
	
	  private static final Logger logger = Logger.getLogger(WebIntellioDownloader.class);

    private RequeteDownloadFichiers requete;
    private String jSessionId;
    private String path;
    
    public WebIntellioDownloader(RequeteDownloadFichiers requete, String jSessionId, String path) {
        this.requete = requete;
        this.jSessionId = jSessionId;
        this.path = path;

        // mkdirs returns false both when the directory already exists and when creation fails. The
        // constructor only logs the result and carries on either way.
        final boolean created = new File(path).mkdirs();
        logger.info("creation - path: " +  path + " created : " + created); 

    }

    public void evaluate() {

        if (requete.getDocuments() != null) {
            if (requete.getDocuments().size() == 0) {
                logger.warn("empty documents list");
            }
            for (String clef : requete.getDocuments().keySet()) {
                String value = requete.getDocuments().get(clef);
                downloadDocument(requete.getUrl(), clef, path, value);
            }
        } else {
            // historifie des erreurs
            logger.warn("documents list is null");
        }
    }
    
    private void downloadDocument(String url, String fileId, String path, String fileName) {
    		// The session and document parameters are appended with "&" directly onto the request
    		// url.
    		String documentUrl = url + "&sessionid=" + jSessionId + "&factureId=" + fileId;
    		if (!isRelativeSubPath(fileName)) {
    			logger.error("invalid target file name: " + fileName);
    			return;
    		}
    		try {
    			// The target is built by plain string concatenation, with no separator added. Path
    			// "C:/out/" with "dir1/f.pdf" gives C:/out/dir1/f.pdf, while "C:/out" would give
    			// C:/outdir1/f.pdf. An existing file is replaced.
    			long length = Files.copy(MyUtil.getInputStreamFromUrl(documentUrl, jSessionId), Paths.get(path + fileName), StandardCopyOption.REPLACE_EXISTING);
    			logger.info("written : " + length + " for :" + fileName);
    		} catch (MalformedURLException e) {
    			logger.error("MalformedURLException:" + e.getMessage()); 
    		} catch (FileNotFoundException e) {
    			logger.error("FileNotFoundException:" + e.getMessage()); 
    		} catch (IOException e) {
    			logger.error("IOException:" + e.getMessage());
    		}
    }

    private static boolean isRelativeSubPath(String fileName) {
        if (fileName == null) {
            return false;
        }
        // normalize resolves ".." before the checks. "a/../../b" becomes "../b" and is refused,
        // while "dir1/./f.pdf" becomes "dir1/f.pdf" and is accepted.
        final Path rel = Paths.get(fileName).normalize();
        return !rel.isAbsolute() && rel.getRoot() == null && !rel.startsWith("..");
    }
}
