/*
 * Response with a Base64 certificate plus thumbprint, serial number and extra data strings;
 * getCertificateBytes decodes the certificate text.
 */
package com.belmevex.device.networking.protocol;

import android.util.Base64;

public class RecreateCertificateResponse extends BaseRequest {
	public String Certificate;
	public String CertificateThumbprint;
	public String CertificateSerialNumber;
	public String AdditionalCertificateData;

	public byte[] getCertificateBytes() {
		return Base64.decode(Certificate, Base64.DEFAULT);
	}
}
