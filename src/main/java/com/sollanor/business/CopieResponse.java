/*
 * Adds one string reply to AbstractResponse, which stays null until setReponse assigns it.
 */
package com.sollanor.business;

public class CopieResponse extends AbstractResponse {
	String reponse=null;

	public String getReponse() {
		return reponse;
	}

	public void setReponse(String reponse) {
		this.reponse = reponse;
	}

}
