package io.norvimex.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * This class can be used to parse certificates.
 */
public class CertificateParser {
    /**
     * This method is used to parse a list of certificates from a list of Strings to a X509Certificate array.
     * Returning an array can be easily used in the validate method of {@link CertificateValidation}.
     *
     * @param certificates A List of Strings, that represent Base64 encoded certificates.
     * @return An X509Certificate array, that can be used with the validate method of {@link CertificateValidation}.
     * @throws CertificateException If a parsing error occurred.
     */
    public static X509Certificate[] parseCertificates(List<String> certificates) throws CertificateException {
        // Entries are parsed in list order, so index i of the result always holds entry i. An
        // empty list yields an empty array.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        X509Certificate[] certificateArray = new X509Certificate[certificates.size()];
        for (int i = 0; i < certificates.size(); i++) {
            // Each entry is Base64-decoded before parsing. The stream is closed after every entry,
            // including on failure.
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(certificates.get(i)))) {
                certificateArray[i] = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            } catch (IOException | CertificateException e) {
                // Both decoding and parsing errors are rethrown with the cause attached. One bad
                // entry fails the whole call, and no partly filled array is returned.
                throw new CertificateException(e);
            }
        }
        return certificateArray;
    }
}
