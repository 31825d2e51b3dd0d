/*
 * Holds a download request: one server url and a map from document id to target file name. It is
 * parsed from, and written back to, key=value lines, with each document on a line of the form
 * "document=id|target|".
 */
package com.sollanor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * API RequeteDownloadFichiers
 * 
 * @param url : url de WebIntellio
 * @param documents : liste des documents à télécharger au format id_du_document|nom_du_fichier_cible|
 * 
 */

public class RequeteDownloadFichiers {

	private String url;
	/**
	 * Stays null until addDocument or setDocuments is called, so getDocuments returns null when
	 * the parsed text had no valid document line.
	 */
	private HashMap<String, String> documents;

	public RequeteDownloadFichiers(String requete) {

		if (requete != null && !requete.isEmpty()) {
			final String[] lignes = requete.split("\n");
			for (final String ligne : lignes) {
				final int pos = ligne.indexOf("=");
				if(pos > 0) {
					final String clef = ligne.substring(0, pos).trim();
					final String val = ligne.substring(pos+1);
					if("url".equals(clef)) {
						setUrl(val);
					} else if("document".equals(clef)) {
						// For "document=1234|dir1/f.pdf|", split gives ["1234", "dir1/f.pdf"]
						// because trailing empty strings are dropped. A value with no "|" yields
						// one item and is ignored.
						final List<String> items = Arrays.asList(val.split("\\|"));
						if (items.size() > 1) {
							addDocument(items.get(0), items.get(1));
						}
					}
				}
			}
		}
	}
	
	public void addDocument(String fileId, String fileTarget) {
		if (this.documents == null) {
			this.documents = new HashMap<String, String>();
		}
		// A repeated id replaces the earlier target.
		this.documents.put(fileId, fileTarget);
	}
	
	public String getRequete() {
		StringBuffer buff = new StringBuffer();
		
		if (getUrl() != null) {
			buff.append("url=" + getUrl() + "\n");
		}
		if (getDocuments() != null) {
			// HashMap iteration order applies here, so documents may be written in a different
			// order than they were parsed or added.
			for (String fileId : this.documents.keySet()) {
				String fileTarget = this.documents.get(fileId);
				buff.append("document=");
				buff.append(fileId);
				buff.append("|");
				buff.append(fileTarget);
				buff.append("|\n");
			}
		}

		return buff.toString();
	}
	
	public String getUrl() {
		return url;
	}
	/**
	 * @param url : l'url complete avec par ex : http://test.example/webintellio/flow.html?_flowExecutionKey=...&_eventId=getDocument&document=document&_fid=INFO_PERSONNELLES&_mid=1216&_vsid=2186300
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	public HashMap<String, String> getDocuments() {
		return documents;
	}
	/**
	 * @param documents : la liste par ex : id_du_document + '|' + nom_du_fichier_cible = 1234|dir1/dir2/fichier.pdf
	 */
	public void setDocuments(HashMap<String, String> documents) {
		this.documents = documents;
	}
}
