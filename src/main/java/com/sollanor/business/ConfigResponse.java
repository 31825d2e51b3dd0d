/*
 * Response holding one configuration text beside the inherited fields.
 */
package com.sollanor.business;

public class ConfigResponse extends AbstractResponse {
	private String config;

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

}
