/*
 * Downloads each document of a request into a local folder. The constructor creates the folder.
 * evaluate walks the request's id-to-filename map and calls downloadDocument for every entry,
 * which checks that the name stays inside the folder, fetches the bytes with the session id and
 * writes the file. I/O failures are logged per document and do not stop the remaining ones.
 */
package com.sollanor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class WebIntellioDownloader {

	private static final Logger logger = Logger.getLogger(WebIntellioDownloader.class);
	private RequeteDownloadFichiers requete;
	private String jSessionId;
	private String path;

	public WebIntellioDownloader(RequeteDownloadFichiers requete, String jSessionId, String path) {
		super();
		this.requete = requete;
		this.jSessionId = jSessionId;
		this.path = path;
		// mkdirs also returns false when the folder already exists, so false is not necessarily an
		// error.
		boolean created = new File(path).mkdirs();
		logger.info("creation - path:" + path + " created : " + created);
	}

	public void evaluate() {
		if (requete.getDocuments() != null) {
			if (requete.getDocuments().size() == 0) {
				logger.warn("empty documents list");
			}
			Iterator<String> it = requete.getDocuments().keySet().iterator();
			String clef;
			while (it.hasNext()) {
				clef = it.next();
				String value = requete.getDocuments().get(clef);
				downloadDocument(requete.getUrl(), clef, path, value);
			}
		} else {
			logger.warn("documents list is null");
		}
	}

	private void downloadDocument(String url, String fileId, String path, String fileName) {
		// Parameters are appended with "&", so url must already carry a query string.
		String tmpurl = url + "&sessionid=" + jSessionId + "&factureId=" + fileId;
		InputStream buff = null;
		ByteBuffer buf = null;
		OutputStream out = null;
		try {
			if (!isInsideFolder(path, fileName)) {
				logger.error("nom de fichier hors du dossier : '" + fileName + "'");
				return;
			}
			buf = MyUtil.getBytesFromUrl(tmpurl, jSessionId, logger);
			byte[] data = new byte[1024];
			int size = 0;
			if (buf != null) {
				logger.info("ecriture vers > '" + path + fileName + "'");
				// path is concatenated directly, so it has to end with a separator, as paths from
				// calculPath do.
				out = new BufferedOutputStream(new FileOutputStream(path + fileName));
				buff = MyActionImpl.newInputStream(buf);
				while (buff != null && (size = buff.read(data)) > 0) {
					out.write(data, 0, size);
				}
				buff.close();
			}
			if (out != null) {
				out.close();
			}
			logger.debug("fin ecriture fichier");
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException:" + e.getMessage());
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException:" + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException:" + e.getMessage());
		}
	}

	/**
	 * Both sides are resolved canonically, so ".." and links are followed before comparing. For
	 * example, path "/tmp/d/" with "../x.pdf" gives /tmp/x.pdf, which is outside /tmp/d, so the
	 * result is false. A name resolving to the folder itself, such as ".", is refused too.
	 */
	private static boolean isInsideFolder(String path, String fileName) throws IOException {
		if (fileName == null) {
			return false;
		}
		File base = new File(path == null || path.isEmpty() ? "." : path).getCanonicalFile();
		File target = new File(path + fileName).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}
}
