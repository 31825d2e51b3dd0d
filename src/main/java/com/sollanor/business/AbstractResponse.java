/*
 * Base for response objects that carry an error code and label. The no-argument constructor leaves
 * errCode at 0 with label OK, while the two-argument constructor rejects code 0.
 */
package com.sollanor.business;

public abstract class AbstractResponse {

	protected int errCode;
	protected String errLib;

	protected AbstractResponse() {
		this.errLib = "OK";
	}

	protected AbstractResponse(int errCode, String errLib) {
		if (errCode == 0) {
			throw new IllegalArgumentException(
					"Les erreurs doivent avoir un code différent de zéro");
		}

		this.errCode = errCode;
		this.errLib = errLib;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrLib() {
		return errLib;
	}

	public void setErrLib(String errLib) {
		this.errLib = errLib;
	}

}
