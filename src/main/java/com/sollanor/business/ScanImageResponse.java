/*
 * Response holding a single response text beside the inherited fields.
 */
package com.sollanor.business;

public class ScanImageResponse extends AbstractResponse {
	private String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

}
