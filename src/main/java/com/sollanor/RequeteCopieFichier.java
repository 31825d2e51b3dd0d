/*
 * Holds the parameters of a file copy request and converts them to and from a text form with one
 * key=value line per field. The constructor parses that text into the fields through the setters,
 * and getRequete writes the fields back in a fixed order, so parsing its output gives back the
 * same values.
 */
package com.sollanor;

/**
 * API RequeteCopieFichier
 * 
 * @param sourceURL
 * @param targetURL
 * @param domain
 * @param login
 * @param password
 * @param liste
 * 
 */

public class RequeteCopieFichier {

	/**
	 * Every field starts as an empty string, so a key missing from the parsed text is written back
	 * by getRequete as a bare "key=" line rather than left out.
	 */
	private String sourceURL = "";
	private String targetURL = "";
	private String domain    = "";
	private String login     = "";
	private String password  = "";
	private String liste     = "";
	
	
	public RequeteCopieFichier(String requete) {
		if (requete != null && !requete.isEmpty()) {
			// Lines are split on "\n" only and only keys are trimmed, so "login = bob " gives the
			// key "login" and the value " bob ". A line with no "=", or with "=" at position 0, is
			// skipped, and unknown keys are ignored. A repeated key keeps its last value.
			final String[] lignes = requete.split("\n");
			for (final String ligne : lignes) {
				final int pos = ligne.indexOf("=");
				if(pos > 0) {
					final String clef = ligne.substring(0, pos).trim();
					final String val = ligne.substring(pos+1);
					if("sourceURL".equals(clef)) {
						setSourceURL(val);
					} else if("targetURL".equals(clef)) {
						setTargetURL(val);
					} else if("domain".equals(clef)) {
						setDomain(val);
					} else if("login".equals(clef)) {
						setLogin(val);
					} else if("password".equals(clef)) {
						setPassword(val);
					} else if("liste".equals(clef)) {
						setListe(val);
					}
				}
			}
		}
				
	}
	
	public String getRequete() {
		StringBuffer buff = new StringBuffer();
		
		// These checks drop only a field that a setter set to null. The output order is fixed
		// here, whatever order the keys had in the parsed text.
		if (getSourceURL() != null) {
			buff.append("sourceURL=" + getSourceURL() + "\n");
		}
		if (getTargetURL() != null) {
			buff.append("targetURL=" + getTargetURL() + "\n");
		}
		if (getDomain() != null) {
			buff.append("domain=" + getDomain() + "\n");
		}
		if (getLogin() != null) {
			buff.append("login=" + getLogin() + "\n");
		}
		if (getPassword() != null) {
			buff.append("password=" + getPassword() + "\n");
		}
		if (getListe() != null) {
			buff.append("liste=" + getListe() + "\n");
		}
		return buff.toString();
	}
	
	public String getSourceURL() {
		return sourceURL;
	}
	/**
	 * @param sourceURL : l'url complete avec par ex : http://test.example/webintellio/flow.html?_flowExecutionKey=...&_eventId=getDocument&document=document&_fid=INFO_PERSONNELLES&_mid=1216&_vsid=2186300
	 */
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}
	public String getTargetURL() {
		return targetURL;
	}
	/**
	 * @param targetURL : l'url complete avec par ex : \\localhost\partage
	 */
	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getListe() {
		return liste;
	}
	public void setListe(String liste) {
		this.liste = liste;
	}
}
