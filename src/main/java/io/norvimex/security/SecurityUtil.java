/*
 * Static, stateless helpers for identities and key material: stripping a leading '#', drawing
 * random alphanumeric strings, reading a certificate subject's common name, parsing PEM text into
 * an X.509 certificate, and loading or saving key stores of the platform's default type. No method
 * depends on another or on shared state.
 */
package io.norvimex.security;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Helpers for uids, certificates and key stores.
 */
public class SecurityUtil {

    /**
     * 62 characters, so each drawn character is one of 62 equally likely choices.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * "#alice" gives "alice"; a uid without a hash tag comes back unchanged.
     */
    public static String stripHashTagIfExists(String uid) {
        // Removes at most one '#': "##x" gives "#x". A null uid throws NullPointerException.
        return uid.startsWith("#") ? uid.substring(1) : uid;
    }

    /**
     * A random string of letters and digits, such as a handshake's key id.
     */
    public static String generateString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder string = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            string.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return string.toString();
    }

    public static String getCommonName(X509Certificate certificate) throws CertificateEncodingException {
        // Takes the first CN in the subject and that RDN's first value; a subject with no CN
        // leaves the array empty, and indexing it throws.
        RDN commonName = new JcaX509CertificateHolder(certificate).getSubject().getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(commonName.getFirst().getValue());
    }

    public static X509Certificate convertPEMToCertificate(String pem) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    public static KeyStore loadKeyStore(String path, String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            // KeyStore.load throws IOException when the password is wrong; the stream is closed
            // either way.
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    public static void saveKeyStore(KeyStore keyStore, String path, String password) throws GeneralSecurityException, IOException {
        // FileOutputStream replaces any existing file at the path.
        try (OutputStream out = new FileOutputStream(path)) {
            keyStore.store(out, password.toCharArray());
        }
    }
}
