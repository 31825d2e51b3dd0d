// Stand-in for the AreaSanté AreaPec connector (not served by any registry): forwards a request to the remote AreaPec server named by the system property areapec.url.
package com.areasante.areapec.connect.servlets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * processRequest POSTs the request, encoded in the given charset, to the URL of the system property
 * areapec.url and returns the answer's body decoded with that charset. Errors (no URL, network, HTTP
 * status 400 or more) come back as a one-line text starting with "Erreur AreaPec".
 */
public class AreaFsePecConnectServlet {

	public AreaFsePecConnectServlet(Object config) {
	}

	public String processRequest(String request, String charset) {
		String url = System.getProperty("areapec.url");
		if (url == null || url.trim().isEmpty()) {
			return "Erreur AreaPec : serveur non configuré (propriété système areapec.url absente)";
		}
		try {
			Charset cs = Charset.forName(charset);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=" + cs.name());
			OutputStream out = connection.getOutputStream();
			out.write((request == null ? "" : request).getBytes(cs));
			out.close();
			int status = connection.getResponseCode();
			if (status >= 400) {
				return "Erreur AreaPec : le serveur a répondu HTTP " + status;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new String(body.toByteArray(), cs);
		} catch (Exception e) {
			return "Erreur AreaPec : " + String.valueOf(e).replace('\n', ' ');
		}
	}
}
