/*
 * Plain bean of host name, versions, operating system, the infogerance flag and reader settings,
 * added to the inherited response fields. It does no checking, and each field holds whatever its
 * setter last received.
 */
package com.sollanor.business;

public class ReadyResponse extends AbstractResponse {
	private String hostName;
	private String version;
	/**
	 * Stays false until setInfogerance is called.
	 */
	private boolean infogerance;
	private String osName;
	private String osVersion;
	private String assistanceVersion;
	/**
	 * This field and svPortCom stay null when they are never set.
	 */
	private String svNfcReader;
	private String svPortCom;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isInfogerance() {
		return infogerance;
	}

	public void setInfogerance(boolean infogerance) {
		this.infogerance = infogerance;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getAssistanceVersion() {
		return assistanceVersion;
	}

	public void setAssistanceVersion(String assistanceVersion) {
		this.assistanceVersion = assistanceVersion;
	}

	public String getSvNfcReader() {
		return svNfcReader;
	}

	public void setSvNfcReader(String svNfcReader) {
		this.svNfcReader = svNfcReader;
	}

	public String getSvPortCom() {
		return svPortCom;
	}

	public void setSvPortCom(String svPortCom) {
		this.svPortCom = svPortCom;
	}

}
