package io.norvimex.security;

import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

/**
 * This class is used for asymmetric sign operations.
 * <p>
 * We used this class to create and verify signed messages.
 */
public class SignUtil {

    /**
     * 20 bytes equals the SHA-1 output size. Signer and verifier must use the same salt length, so
     * changing it breaks verification of existing signatures.
     */
    private static final int SALT_LENGTH = 20;

    static {
        Crypto.init();
    }

    /**
     * Use this method to verify a signature the is using the PSS padding for signing with the SHA-1 Digest.
     *
     * @param data            the raw data that has been signed
     * @param signatureData   the signature calculated on the raw data
     * @param publicSignKey for verifying the signature
     * @return true if the signature could be verified. False, if the verification could not be done.
     */
    public static boolean verifySignature(byte[] data, byte[] signatureData, RSAPublicKey publicSignKey) {
        PSSSigner signer = new PSSSigner(new RSAEngine(), new SHA1Digest(), SALT_LENGTH);
        signer.init(false, new RSAKeyParameters(true, publicSignKey.getModulus(), publicSignKey.getPublicExponent()));
        signer.update(data, 0, data.length);
        // A mismatch returns false instead of throwing.
        return signer.verifySignature(signatureData);
    }

    /**
     * Use this function to sign data using the PSS padding and the SHA-1 Digest.
     *
     * @param data            raw data to sign
     * @param privateSignKey the private key to sign with
     * @return signatureData on data
     */
    public static byte[] signData(byte[] data, RSAPrivateKey privateSignKey) throws CryptoException {
        PSSSigner signer = new PSSSigner(new RSAEngine(), new SHA1Digest(), SALT_LENGTH);
        // The random source supplies the PSS salt. Signing the same data twice gives different
        // signatures, and both verify.
        signer.init(true, new ParametersWithRandom(new RSAKeyParameters(true, privateSignKey.getModulus(), privateSignKey.getPrivateExponent()), new SecureRandom()));
        signer.update(data, 0, data.length);
        // The signature is as long as the modulus: 256 bytes for a 2048-bit key.
        return signer.generateSignature();
    }
}
