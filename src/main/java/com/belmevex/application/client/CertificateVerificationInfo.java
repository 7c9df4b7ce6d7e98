/*
 * Holds an expected subject and issuer; infoEquals compares only subjects, by case-insensitive
 * substring, so expected "CN=API" matches "cn=api, o=org".
 */
package com.belmevex.application.client;

public class CertificateVerificationInfo {

    public String subject;
    public String issuer;

    public CertificateVerificationInfo(String subject, String issuer) {
	this.subject = subject;
	this.issuer = issuer;
    }

    public boolean infoEquals(CertificateVerificationInfo cer) {
	if (cer != null) {
	    //checking that the certificate subject contains the expected subject
	    return cer.subject.toUpperCase().contains(subject.toUpperCase());
	} else {
	    return false;
	}

    }

}
