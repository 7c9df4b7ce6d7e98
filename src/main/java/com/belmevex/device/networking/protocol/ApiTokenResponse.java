/*
 * Response payload whose expiry time and certificate arrive as strings; its helpers parse the
 * expiry through the inherited JSON date converter and Base64-decode the certificate into raw
 * bytes.
 */
package com.belmevex.device.networking.protocol;

import android.util.Base64;

public class ApiTokenResponse extends BaseRequest {
	public String ApiToken;
	public String ValidTill;
	public String CompanyName;
	public int ReportInterval;
	public int UpdateInterval;
	public String Certificate;
	public com.belmevex.application.common.OrganizationData OrganizationData;

	public java.util.Date getValidTillDate() {
		return jsonDateToDate(ValidTill);
	}
	/**
	 * Base64.DEFAULT accepts line breaks in the encoded text; malformed input makes Base64.decode
	 * throw IllegalArgumentException.
	 */
	public byte[] getCertificateBytes() {
		return Base64.decode(Certificate, Base64.DEFAULT);
	}
	/**
	 * Starts as true on construction.
	 */
	public boolean ReportLocation = true;
}
