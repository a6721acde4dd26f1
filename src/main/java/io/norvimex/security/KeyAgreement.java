package io.norvimex.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.ECNamedCurveTable;

/**
 * This class is used to establish a shared symmetric key between two collaborators.
 */
public final class KeyAgreement {

    static {
        // This makes sure the BC provider is registered before the "BC" lookups below.
        Crypto.init();
    }

    /**
     * Use this method to do key agreement. After getting the peer public key you can create a symmetric
     * session key, which can then be used for encryption and decryption.
     *
     * @param peerPublicKey used to compute a shared secret with the local private key
     * @param privateKey the PKCS#8 encoded local private key
     * @return shared secret
     */
    public static byte[] doKeyAgreement(byte[] peerPublicKey, byte[] privateKey) throws GeneralSecurityException {
        KeyFactory keyFact = KeyFactory.getInstance("EC", "BC");
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH", "BC");
        // privateKey must be PKCS#8 and peerPublicKey X.509 encoded, as getEncoded produces for EC
        // keys. Both keys must be on the same curve.
        agreement.init(keyFact.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        // true marks the last phase; two-party ECDH needs only this one.
        agreement.doPhase(keyFact.generatePublic(new X509EncodedKeySpec(peerPublicKey)), true);
        // Both peers derive the same 256-bit AES key bytes, which fits the 32-byte key
        // Crypto.encrypt uses.
        SecretKey secretkey = agreement.generateSecret("AES256");
        return secretkey.getEncoded();
    }

    /**
     * generates key pair which later can be used to generate secure sessions
     *
     * @return a freshly created key pair
     * @throws GeneralSecurityException if the key pair could not be generated
     */
    public static KeyPair getKeyPair() throws GeneralSecurityException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", "BC");
        // Both peers must generate keys on this same curve, or the agreement fails.
        keyGen.initialize(ECNamedCurveTable.getParameterSpec("secp256r1"), new SecureRandom());
        return keyGen.generateKeyPair();
    }
}
