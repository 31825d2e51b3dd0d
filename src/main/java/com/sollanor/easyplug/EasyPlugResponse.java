/*
 * Immutable response that pairs a Spring HttpStatus with a file identifier; both are fixed by the
 * constructor and there are no setters.
 */
package com.sollanor.easyplug;

import org.springframework.http.HttpStatus;

import com.sollanor.business.AbstractResponse;

public class EasyPlugResponse extends AbstractResponse {
	private final HttpStatus status;
	private final String fileId;

	public EasyPlugResponse(HttpStatus status, String fileId) {
		this.status = status;
		this.fileId = fileId;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public String getFileId() {
		return fileId;
	}

}
