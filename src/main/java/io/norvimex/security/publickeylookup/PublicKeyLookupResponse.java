/*
 * Holds one parsed server reply: the EC public key bytes, their signature, the user's certificate
 * and the chain that starts with it. validate() ties these together. It checks that the
 * certificate CN names the requested uid, that the chain passes the given trust manager, and that
 * the EC key signature verifies under the certificate's public key, which it casts to
 * RSAPublicKey.
 */
package io.norvimex.security.publickeylookup;

import io.norvimex.security.CertificateValidation;
import io.norvimex.security.SecurityUtil;
import io.norvimex.security.SignUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.X509TrustManager;

public class PublicKeyLookupResponse {

    final byte[] ecKey;
    final byte[] ecKeySign;
    final X509Certificate certificate;
    final X509Certificate[] certificateChain;

    public PublicKeyLookupResponse(final byte[] ecKey, final byte[] ecKeySign,
                                   final X509Certificate certificate, final X509Certificate[] certificateChain) {
        this.ecKey = ecKey;
        this.ecKeySign = ecKeySign;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    public byte[] getECKey() {
        return ecKey;
    }
    public X509Certificate getCertificate() { return certificate; }
    public X509Certificate[] getCertificateChain() { return certificateChain; }

    void validate(String uid, X509TrustManager trustManager) throws PublicKeyLookupException {
        // The uid goes through stripHashTagIfExists before the CN comparison, so the CN is
        // compared against the stripped form.
        uid = SecurityUtil.stripHashTagIfExists(uid);
        try {
            String cn = SecurityUtil.getCommonName(certificate);
            if (!cn.equals(uid))
                throw new PublicKeyLookupException("CN not equal to claimed uid.");
        } catch(CertificateEncodingException e) {
            throw new PublicKeyLookupException("Can not decode certificate.");
        }

        try {
            CertificateValidation.validate(trustManager, certificateChain);
        } catch (CertificateException e) {
            throw new PublicKeyLookupException("Certificate chain validation failed.");
        }

        // A certificate whose public key is not RSA makes this cast throw ClassCastException
        // rather than PublicKeyLookupException.
        if(!SignUtil.verifySignature(ecKey, ecKeySign, (RSAPublicKey) certificate.getPublicKey()))
            throw new PublicKeyLookupException("Signature on ecKey not valid");
    }


}
