/*
 * Signs and verifies handshake messages over one string that concatenates ACTION, VERSION, EC_KEY,
 * KEY_ID and KEY_VALIDITY in that order. The string is encoded as US-ASCII and signed or checked
 * with RSA keys through SignUtil.
 */
package io.norvimex.cryptobox;

import io.norvimex.outbox.Values;
import io.norvimex.security.SignUtil;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

class HandshakeSigner {

    /**
     * SIGNATURE is left out so it can be added to the payload after signing; sign and verify must
     * build this string identically.
     */
    private static String generateHSConcatenatedString(Values payload) {
        return payload.getString(HandshakeBox.ACTION) +
               payload.getString(HandshakeBox.VERSION) +
               payload.getString(HandshakeBox.EC_KEY) +
               payload.getString(HandshakeBox.KEY_ID) +
               payload.getString(HandshakeBox.KEY_VALIDITY);
    }

    static String sign(Values payload, RSAPrivateKey privateKey) throws CryptoException {
        String data = generateHSConcatenatedString(payload);
        try {
            return Base64.toBase64String(SignUtil.signData(data.getBytes("US-ASCII"), privateKey));
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is a charset every Java platform must support, so this branch is not
            // expected to run.
            throw new RuntimeException(e);
        }
    }

    static boolean verify(Values payload, X509Certificate certificate) {

        String signedData = generateHSConcatenatedString(payload);
        String signature = payload.getString(HandshakeBox.SIGNATURE);

        try {
            // The certificate must carry an RSA public key, otherwise the cast throws
            // ClassCastException.
            return SignUtil.verifySignature(signedData.getBytes("US-ASCII"), Base64.decode(signature), (RSAPublicKey) certificate.getPublicKey());
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
