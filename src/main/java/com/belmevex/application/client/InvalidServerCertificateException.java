/*
 * Rejection thrown by the subject-checking trust manager; AgentConnection maps it, as handshake
 * cause, to error code 403.
 */
package com.belmevex.application.client;

import java.security.cert.CertificateException;

public class InvalidServerCertificateException extends CertificateException {

    public InvalidServerCertificateException(String message) {
	super(message);
    }

    private static final long serialVersionUID = -3017823253773365699L;

}
