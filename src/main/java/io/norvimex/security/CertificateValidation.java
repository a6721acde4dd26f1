package io.norvimex.security;

import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * This class can be used to validate certificates.
 */
public class CertificateValidation {
    /**
     * Builds a certification path from a certificate chain and checks its validity against a trust manager.
     * On success, this method will return the client certificate, i.e. the first certificate of the chain.
     *
     * @param certificates An array of X509Certificates, that is ordered in the way, that the client certificate comes
     *                     first, than all intermediate certificates and at last (root certificate) comes, and the
     *                     last certificate (root certificate) should be contained in the used trust manager.
     * @param trustManager A trust manager, that should at lest contain the root certificate of the certificate
     *                     chain.
     * @return The client certificate.
     * @throws CertificateException If the validation failed.
     */
    public static X509Certificate validate(X509TrustManager trustManager, X509Certificate[] certificates) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The path keeps the array order, so list index i is the same certificate as
        // certificates[i].
        CertPath certPath = cf.generateCertPath(Arrays.asList(certificates));
        @SuppressWarnings("unchecked")
        List<? extends X509Certificate> certificateList = (List<? extends X509Certificate>) certPath.getCertificates();

        // Each certificate must be signed by the key of the one after it. The last certificate is
        // not verified here; the trust manager judges it. A chain of one certificate skips this
        // loop.
        for (int i = 0; i + 1 < certificateList.size(); i++) {
            try {
                certificateList.get(i).verify(certificateList.get(i + 1).getPublicKey());
            } catch (Exception exc) {
                // Any verification error, including a wrong key or signature, turns into a
                // CertificateException without detail.
                throw new CertificateException();
            }
        }

        // The trust manager takes the chain as it is ordered here, the client certificate first.
        trustManager.checkClientTrusted(certificates, "RSA");

        // This is reached only after the signature links and the trust manager both accept the
        // chain.
        return certificateList.get(0);
    }
}
