/*
 * Response that holds file bytes on success, or a non-zero error code and label with null content.
 */
package com.sollanor.business;

public class FileResponse extends AbstractResponse{

	private byte[] content;
	
	public FileResponse(int errCode, String errLib) {
		super(errCode, errLib);
	}
	
	public FileResponse(byte[] content) {
		this.content = content;
	}
	
	public byte[] getContent() {
		return content;
	}
}
