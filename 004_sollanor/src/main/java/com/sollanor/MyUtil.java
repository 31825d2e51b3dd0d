/*
 * Static helpers for the local service: they unpack a Base64 gzip request into text, read an SMB
 * file as lines, fetch a URL body into memory with an optional session cookie, post a multipart
 * upload and join its reply, tune the jcifs client, and build a timestamped temporary folder path.
 * The methods share no state, and the two network helpers signal failure by returning null.
 */
package com.sollanor;

import com.sollanor.intellio.Base64Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MyUtil {
	/**
	 * Decodes the Base64 text, gunzips it and reads the result in the platform default charset,
	 * 2048 chars at a time. On an IOException the error is only logged, so the caller gets the
	 * text read so far, possibly empty, but not null.
	 */
	public static String decompresseRequete(String requete, Logger logger) {
		byte[] compressedRequete = Base64Utils.fromBase64(requete);
		logger.info("compressedRequete.length=" + compressedRequete.length);
		Reader reader = null;
		StringWriter writer = new StringWriter();
		try {
			InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedRequete));
			reader = new InputStreamReader(inputStream);

			char[] buf = new char[2048];
			int len = 0;
			while ((len = reader.read(buf)) > 0) {
				writer.write(buf, 0, len);
			}
		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return writer.toString();
	}

	/**
	 * Rejoins the lines with "\n" after each one, including the last, so CRLF endings become LF
	 * and an empty file gives "". Read errors propagate to the caller.
	 */
	public static String getContent(SmbFile file) throws IOException {
		String res = "";
		String str = "";
		InputStreamReader isr = new InputStreamReader(new SmbFileInputStream(file));
		BufferedReader br = new BufferedReader(isr);
		while ((str = br.readLine()) != null) {
			res += str + "\n";
		}
		br.close();
		isr.close();
		return res;
	}

	/**
	 * Reads the whole body into memory in 1 KB chunks and logs each chunk. The JSESSIONID cookie
	 * is sent only for a non-null id. Returns null on a malformed URL or any I/O failure.
	 */
	public static ByteBuffer getBytesFromUrl(String url, String jSessionId, Logger logger ) {
		ByteBuffer retour = null;
		URLConnection uc;
		try {
			URL u = new URL(url);
			InputStream is = null;
			uc = u.openConnection();
			if (jSessionId != null) {
				uc.setRequestProperty("Cookie", "JSESSIONID=" + jSessionId);
			}
			is = uc.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int hit = 0;
			int lgn = 0;
			int totSize = 0;
			byte[] buf = new byte[1024];
			while (is != null && (lgn = is.read(buf)) != -1) {
				logger.info("hit : " + hit + "lgn:" + lgn);
				os.write(buf, 0, lgn);
				totSize += lgn;
				hit++;
			}
			is.close();
			retour = ByteBuffer.wrap(os.toByteArray());
			logger.info("out.size()=" + os.size());
		} catch (MalformedURLException mue) {
			logger.error("MalformedURLException", mue);
		} catch (IOException ioe) {
			logger.error("IOException", ioe);
		}
		return retour;
	}

	/**
	 * Form fields go first, then the flux as the "fileupload" part, with the version in the
	 * User-Agent. Each reply line gets a trailing "\n", so an empty reply gives "", while an
	 * IOException gives null after a warning.
	 */
	public static String uploadFlux(String requestURL, String filename, String activisuFlux, String jSessionId, Logger logger, HashMap<String, String> params,
			String version) {
		String charset = "UTF-8";
		String retour = null;
		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put("JSESSIONID", jSessionId);
		String clef;
		try {
			MultipartUtility m = new MultipartUtility(requestURL, charset, cookies);
			m.addHeaderField("User-Agent", "MyEasyLocalService-" + version);
			if (params != null && params.size() > 0) {
				Iterator<String> itk = params.keySet().iterator();
				while (itk.hasNext()) {
					clef = itk.next();
					String value = params.get(clef);
					m.addFormField(clef, value);
				}
			}
			m.addFilePart("fileupload", filename, activisuFlux);
			List<String> response = m.finish();
			retour = "";
			for (String line : response) {
				retour += line + "\n";
			}
		} catch (IOException ex) {
			logger.warn(ex.getMessage());
		}
		return retour;
	}

	/**
	 * Makes jcifs resolve names by DNS only and use a 5000 ms SMB response timeout.
	 */
	public static void initJcif(Logger logger) {
		Config.setProperty("resolveOrder", "DNS");
		Config.setProperty("jcifs.smb.client.responseTimeout", "5000");
	}

	public static boolean testFluxActivisu(String flux) {
		boolean retour = false;
		if (flux != null && flux.contains("_UMSJOB=")) {
			retour = true;
		}
		return retour;
	}

	/**
	 * The timestamp holds day, month, year, 12-hour hour, minutes, seconds and milliseconds, and
	 * the trailing separator lets callers append a file name directly.
	 */
	public static String calculPath(String prefix) {
		String path = FileUtils.getTempDirectoryPath() + prefix + MyUtil.getTs("ddMMyyyy-hhmmss-S") + System.getProperty("file.separator");
		return path;
	}

	public static String getTs(String dateformat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateformat);
		return dateFormat.format(new Date());
	}

}
