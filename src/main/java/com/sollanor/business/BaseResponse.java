/*
 * Response that wraps a typed payload on success, or holds an error code and label with a null
 * payload.
 */
package com.sollanor.business;

public class BaseResponse<T> extends AbstractResponse{

	private T payload;

	public BaseResponse() {}

	public BaseResponse(T payload) {
		this.payload = payload;
	}

	public BaseResponse(int errCode, String errLib) {
		super(errCode, errLib);
	}
	
	public T getPayload() {
		return payload;
	}
	
	public void setPayload(T payload) {
		this.payload = payload;
	}
}
