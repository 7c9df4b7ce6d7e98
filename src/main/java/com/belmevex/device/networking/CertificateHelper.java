/*
 * Searches the Android CA certificate store for the first certificate whose SHA-1 fingerprint,
 * written as lowercase hex, matches any of the given thumbprints, ignoring case. It returns null
 * when the list is null, when nothing matches, or when any step throws; in the last case the error
 * is printed and logged.
 */
package com.belmevex.device.networking;

import com.belmevex.application.Logger;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

public class CertificateHelper {

    private static final String keyAndroidCertificateStore = "AndroidCAStore";
    private static final String keyCertificateHash = "SHA1";

    public X509Certificate findCertificateByThumbprints(List<String> thumbprints) {
        X509Certificate resultCert = null;
        if (thumbprints != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(keyAndroidCertificateStore);
                if (keyStore != null) {
                    keyStore.load(null, null);

                    Enumeration<String> aliases = keyStore.aliases();
                    boolean found = false;
                    // Stops at the first alias whose certificate matches; later aliases are not
                    // hashed.
                    while (aliases.hasMoreElements() && !found) {
                        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliases.nextElement());

                        // The digest covers the DER encoding of the certificate, so the 20-byte
                        // result becomes a 40-character hex string.
                        MessageDigest digest = MessageDigest.getInstance(keyCertificateHash);
                        byte[] encodedCertificate = certificate.getEncoded();
                        digest.update(encodedCertificate);
                        byte[] bytes = digest.digest();
                        String sha1 = encodeHexString(bytes);
                        for (String thumbprint : thumbprints) {
                            if (sha1 != null && sha1.equalsIgnoreCase(thumbprint)) {
                                found = true;
                                resultCert = certificate;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception oErr) {
                oErr.printStackTrace();
                Logger.msg(this, "Got exception: " + oErr.getMessage());
            }
        }
        return resultCert;
    }

    private String encodeHexString(byte[] byteArray) {
        StringBuffer hexStringBuffer = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            hexStringBuffer.append(byteToHex(byteArray[i]));
        }
        return hexStringBuffer.toString();
    }

    /**
     * Produces two lowercase hex digits per byte and keeps the leading zero; for example, 0x0A
     * gives "0a" and -1 (0xFF) gives "ff", since both nibbles are masked with 0xF.
     */
    private String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }
}
