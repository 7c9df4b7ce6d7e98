/*
 * Response with a one-time token whose private ValidTill string is parsed to a Date by the
 * accessor.
 */
package com.belmevex.device.networking.protocol;

public class OtpObtainingResponse extends BaseRequest {
	public String OtpToken;
	private String ValidTill;

	public java.util.Date getActivationCodeExpiration() {
		return jsonDateToDate(ValidTill);
	}
}
