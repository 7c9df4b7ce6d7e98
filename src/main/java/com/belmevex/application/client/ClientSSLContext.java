/*
 * Builds a TLSv1.2 SSLContext and installs its socket factory on HTTPS connections. init must run
 * before apply: it combines a key manager from optional PKCS12 bytes with one of two trust
 * managers chosen by the constructor, platform trust alone or platform trust plus a match on an
 * expected certificate subject. MyKeyManager serves client certificates from the keystore and
 * records in the shared certificateRequestedByServer flag that the server asked for one; apply
 * clears that flag for each connection.
 */
package com.belmevex.application.client;

import com.belmevex.application.Logger;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class ClientSSLContext {

    /**
     * True unless built with CertificateVerificationInfo or with an explicit false.
     */
    private boolean defaultTrust = true;
    private SSLContext sslContext = null;
    private byte[] certificate;
    private String certificatePassword;
    private CertificateVerificationInfo certificateVerificationInfo = null;

    /**
     * Looks up the platform default verifier on every call rather than capturing it once.
     */
    final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
	public boolean verify(String hostname, SSLSession session) {
	    return HttpsURLConnection.getDefaultHostnameVerifier().verify(
		    hostname, session);
	}
    };

    /**
     * Ignores the alias it is given: every lookup walks all keystore aliases.
     */
    public class MyKeyManager extends X509ExtendedKeyManager {

	KeyStore keystore = null;
	String password = null;

	public MyKeyManager(KeyStore _keystore, String _password) {
	    keystore = _keystore;
	    password = _password;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
	    Logger.dbg(this, "Client certificate requested");
	    // Flattens the chains of all aliases into one array; an empty result is logged and
	    // returned as an empty array, while a keystore exception yields null.
	    X509Certificate[] ret = null;
	    try {
		ArrayList<X509Certificate> al = new ArrayList<X509Certificate>();
		Enumeration<String> e = keystore.aliases();
		while (e.hasMoreElements()) {
		    String keyAlias = e.nextElement();
		    Certificate[] chain = keystore.getCertificateChain(keyAlias);
		    if (chain != null)
			for (int i = 0; i < chain.length; i++) {
			    Certificate crt = chain[i];
			    if (crt instanceof X509Certificate)
				al.add((X509Certificate) crt);
			}
		}

		if (al.size() > 0) {
		    // Writes the outer instance's flag, so isCertificateRequestedByServer turns true once
		    // the server has asked and a chain was found.
		    certificateRequestedByServer = true;
		} else {
		    Logger.err(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE, this, String
			    .format(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE_MSG,
				    "Generated certificate chain is empty"));
		}

		ret = al.toArray(new X509Certificate[al
			.size()]);
	    } catch (Exception e) {
		Logger.err(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE, this, String
			.format(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE_MSG, String
				.format("Failed to get client certificate chain: %s",
					e.getMessage())));
	    }
	    return ret;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
	    // Returns every alias; keyType and issuers do not filter the list, and a failure returns
	    // null.
	    String[] ret = null;

	    try {
		Enumeration e = keystore.aliases();
		ArrayList<String> al = new ArrayList<String>();
		while (e.hasMoreElements())
		    al.add((String) e.nextElement());
		ret = al.toArray(new String[al.size()]);
	    } catch (Exception e) {
		Logger.err(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE, this, String
			.format(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE_MSG, String
				.format("Failed to get client aliases: %s",
					e.getMessage())));
	    }

	    return ret;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
	    // Picks the first key entry whose class is exactly PrivateKeyEntry, unlocking it with the
	    // keystore password; a null password throws here and ends in the logged catch with null.
	    java.security.PrivateKey ret = null;
	    try {
		Enumeration<String> e = keystore.aliases();
		KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
			password.toCharArray());
		while (e.hasMoreElements()) {
		    String keyAlias = e.nextElement();
		    if (keystore.isKeyEntry(keyAlias)) {
			KeyStore.Entry entry = keystore.getEntry(keyAlias, pp);
			if (entry.getClass().equals(
				KeyStore.PrivateKeyEntry.class)) {
			    ret = ((KeyStore.PrivateKeyEntry) entry)
				    .getPrivateKey();
			    break;
			}
		    }
		}

		if (ret == null) {
		    Logger.err(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE, this, String
			    .format(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE_MSG,
				    "No private key found in p12"));
		}
	    } catch (Exception e) {
		Logger.err(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE, this, String
			.format(Logger.ERROR_INTERNAL_KEYSTORE_FAILURE_MSG, String
				.format("Failed to get keystore private key: %s",
					e.getMessage())));
	    }
	    return ret;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
		Socket socket) {
	    // Returns an empty alias; since getCertificateChain and getPrivateKey ignore the alias,
	    // the whole keystore is still offered.
	    return "";
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
		Socket socket) {
	    // Server-side selection returns nothing; this manager acts only as a client.
	    return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
	    return null;
	}
    }

    /**
     * Set by MyKeyManager during a handshake and reset by apply.
     */
    private boolean certificateRequestedByServer;

    /**
     * Keeps default trust; extractCertificate uses it to parse a PKCS12 blob.
     */
    public ClientSSLContext(byte[] _certificate, String _certificatePassword) {
	certificate = _certificate;
	certificatePassword = _certificatePassword;
    }

    /**
     * Switches to subject checking against verificationInfo.
     */
    public ClientSSLContext(byte[] _certificate, String _certificatePassword,
	    CertificateVerificationInfo verificationInfo) {
	certificate = _certificate;
	certificatePassword = _certificatePassword;
	certificateVerificationInfo = verificationInfo;
	defaultTrust = false;
    }

    public ClientSSLContext(byte[] _certificate, String _certificatePassword,
	    boolean _defaultTrust) {
	certificate = _certificate;
	certificatePassword = _certificatePassword;
	defaultTrust = _defaultTrust;
    }

    /**
     * Parses PKCS12 bytes through a throwaway instance and returns its key manager, or null after
     * logging when the password is wrong or the data unreadable; null data also gives null,
     * because km is null and km[0] throws inside the try.
     */
    public static MyKeyManager extractCertificate(byte[] certificateData,
	    String certificatePassword) {
	MyKeyManager ret = null;

	ClientSSLContext test = new ClientSSLContext(certificateData,
		certificatePassword);
	try {
	    KeyManager[] km = test.createClientCertificate();
	    ret = (MyKeyManager) km[0];
	} catch (Exception e) {
	    ret = null;
	    Logger.err(
		    Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION,
		    test,
		    String.format(Logger.ERROR_INTERNAL_CERTIFICATEEXTRACTION_MSG,
			    e.getMessage()),
		    e);
	}
	return ret;
    }

    public void init() throws Exception {
	sslContext = SSLContext.getInstance("TLSv1.2");

	KeyManager[] keyManagers = createClientCertificate();
	TrustManager[] trustManagers = defaultTrust ? createDefaultTruster()
		: createSubjectTruster();
	// Null key managers, when no certificate is held, and a null SecureRandom leave those choices
	// to the SSLContext defaults.
	sslContext.init(keyManagers, trustManagers, null);
    }

    /**
     * Wraps the first platform trust manager; a chain it rejects is passed to checkSelfSigned and,
     * when that returns false, rejected again with a new CertificateException.
     */
    private TrustManager[] createDefaultTruster() throws Exception {

	TrustManagerFactory tmf = TrustManagerFactory
		.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	// A null KeyStore makes the factory use the platform's default trusted certificates.
	tmf.init((KeyStore) null);

	final X509TrustManager origTrustmanager = (X509TrustManager) tmf
		.getTrustManagers()[0];

	return new TrustManager[] { new X509TrustManager() {

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
		return origTrustmanager.getAcceptedIssuers();
	    }

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain,
		    String authType) throws CertificateException {
		try {
		    origTrustmanager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
		    if (!checkSelfSigned(chain))
			throw new CertificateException();
		}
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain,
		    String authType) throws CertificateException {
		try {
		    origTrustmanager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
		    if (!checkSelfSigned(chain))
			throw new CertificateException();
		}
	    }
	} };
    }

    // chains rejected by the default trust manager stay rejected
    private static boolean checkSelfSigned(X509Certificate[] chain) {
	return false;
    }

    /**
     * Server chains must first pass platform validation, then at least one certificate in them,
     * leaf, intermediate or root, must have a subject containing the expected subject.
     */
    private TrustManager[] createSubjectTruster() throws Exception {

	TrustManagerFactory tmf = TrustManagerFactory
		.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	tmf.init((KeyStore) null);

	final X509TrustManager origTrustmanager = (X509TrustManager) tmf
		.getTrustManagers()[0];

	return new TrustManager[] { new X509TrustManager() {
	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
		return origTrustmanager.getAcceptedIssuers();
	    }

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain,
		    String authType) throws CertificateException {
		origTrustmanager.checkClientTrusted(chain, authType);
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain,
		    String authType) throws CertificateException {
		// Rejected before the platform check with InvalidServerCertificateException, the type
		// AgentConnection looks for as a handshake cause.
		if (chain == null || chain.length == 0) {
		    throw new InvalidServerCertificateException(
			    "Certificate chain is empty");

		}
		// A platform rejection propagates as a plain CertificateException, so the 403 rule in
		// AgentConnection does not apply to it.
		origTrustmanager.checkServerTrusted(chain, authType);

		String subject = null;
		String issuer = null;
		boolean certOk = false;
		for (X509Certificate certificate : chain) {
		    X500Principal subjectName = certificate
			    .getSubjectX500Principal();
		    X500Principal issuerName = certificate
			    .getIssuerX500Principal();

		    // RFC 1779 form, such as "CN=host, O=Org", is the text infoEquals searches in.
		    subject = subjectName.getName(X500Principal.RFC1779);
		    issuer = issuerName.getName(X500Principal.RFC1779);

		    CertificateVerificationInfo cer = new CertificateVerificationInfo(
			    subject, issuer);
		    // Stops at the first match; on failure the message carries the last certificate's
		    // names.
		    certOk = certificateMatches(cer);
		    if (certOk) {
			break;
		    }

		}

		if (!certOk) {
		    throw new InvalidServerCertificateException(String.format(
			    "Certificates %s %s are not recognized", subject,
			    issuer));
		}
	    }
	} };
    }

    public boolean certificateMatches(CertificateVerificationInfo cer) {
	// certificateVerificationInfo is set only by the constructor that takes it, so this needs that
	// constructor.
	return certificateVerificationInfo.infoEquals(cer);
    }

    private KeyManager[] createClientCertificate() throws Exception {
	KeyManager[] ret = null;
	// No certificate bytes means no key managers.
	if (certificate != null) {
	    KeyStore keystore = KeyStore.getInstance("PKCS12");

	    ByteArrayInputStream certificateBytes = new ByteArrayInputStream(
		    certificate);
	    try {
		// A wrong password or corrupt data makes load throw; the stream is closed either way.
		keystore.load(certificateBytes, certificatePassword
			.toCharArray());
		ret = new KeyManager[] { new MyKeyManager(keystore,
			certificatePassword) };
	    } finally {
		certificateBytes.close();
	    }
	}
	return ret;
    }

    public void apply(HttpURLConnection urlConnection) {
	// Non-HTTPS connections are left untouched.
	if (urlConnection instanceof HttpsURLConnection) {
	    // Cleared before the connection so the flag reflects only the handshake that follows.
	    certificateRequestedByServer = false;
	    HttpsURLConnection https = (HttpsURLConnection) urlConnection;
	    // The subject-checking mode keeps the connection's own hostname verifier.
	    if (defaultTrust)
		https.setHostnameVerifier(DEFAULT_VERIFIER);
	    https.setSSLSocketFactory(sslContext.getSocketFactory());
	}
    }

    public boolean isCertificateRequestedByServer() {
	return certificateRequestedByServer;
    }
}
