/*
 * Error payload with an internal message and a boxed error code that can be null.
 */
package com.belmevex.device.networking.protocol;

public class ServerFault extends BaseRequest {
	public ServerFault() {
		super();
	}
	public String InternalError;
	public Integer InternalErrorCode;
}
