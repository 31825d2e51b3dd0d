/*
 * Response with no payload, only the inherited error code and label.
 */
package com.sollanor.business;

public class CommandeResponse extends AbstractResponse{

	public CommandeResponse() {}
	
	public CommandeResponse(int errCode, String errLib) {
		super(errCode, errLib);
	}

}
