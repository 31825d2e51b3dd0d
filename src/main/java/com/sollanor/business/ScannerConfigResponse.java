/*
 * Adds one string field, scannerConfig, to AbstractResponse. It starts as an empty string rather
 * than null.
 */
package com.sollanor.business;

public class ScannerConfigResponse extends AbstractResponse {
	private String scannerConfig = "";

	public String getScannerConfig() {
		return scannerConfig;
	}

	public void setScannerConfig(String scannerConfig) {
		this.scannerConfig = scannerConfig;
	}

}
