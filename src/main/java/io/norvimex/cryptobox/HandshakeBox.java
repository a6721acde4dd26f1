/*
 * Runs a two-message signed handshake that gives two parties a shared ephemeral symmetric key,
 * which DecryptBox later uses. The initiator calls generateHS1, which caches a fresh key pair
 * under a random key id together with its validity and returns a signed HS1 message. The
 * responder's call verifies the HS1 signature against the sender's cached certificate. It then
 * derives the shared key from the initiator's public key and its own new key pair, stores it, and
 * replies with a signed HS2 through the outbox. On HS2 the initiator verifies again, finds its key
 * pair by key id and derives the same key.
 */
package io.norvimex.cryptobox;

import io.norvimex.cryptobox.cache.CryptoCache;
import io.norvimex.cryptobox.cache.EphemeralKeyPair;
import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Log;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.Preset;
import io.norvimex.outbox.Values;
import io.norvimex.security.EphemeralSymKey;
import io.norvimex.security.KeyAgreement;
import io.norvimex.security.SecurityUtil;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

public class HandshakeBox implements Inbox {

    public static final String ACTION = "ACTION";
    public static final String HS1 = "HS1";
    public static final String HS2 = "HS2";

    public static final String VERSION = "VERSION";
    public static final String KEY_ID = "KEY_ID";
    public static final String LONG_TERM_KEY = "LONG_TERM_KEY";
    public static final String SEND_SIGNING_CERT = "SEND_SIGNING_CERT";
    public static final String EC_KEY = "EC_KEY";
    public static final String KEY_VALIDITY = "KEY_VALIDITY";
    public static final String SIGNATURE = "SIGNATURE";
    public static final String CERT_CHAIN = "CERT_CHAIN";

    public static final String VERSION_NUMBER = "0.3.0-draft2";

    final CryptoBoxCredentials cryptoBoxCredentials;
    final CryptoCache cache;

    public HandshakeBox(CryptoBoxCredentials cryptoBoxCredentials, CryptoCache cache) {
        this.cryptoBoxCredentials = cryptoBoxCredentials;
        this.cache = cache;
    }


    /**
     * Accepts only payloads whose ACTION is HS1 or HS2; the version check is left to call.
     */
    public boolean filter(Values payload, Values options) {
        if(!payload.containsKey(ACTION)) return false;
        switch(payload.getString(ACTION)) {
            case HS1:
            case HS2:
                return true;
        }
        return false;
    }

    @Override
    public void call(Values payload, Values options, Preset outbox) {
        if(!payload.has(VERSION)) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Missing handshake protocol version in handshake.");
            return;
        }

        if(!VERSION_NUMBER.equals(payload.getString(VERSION))) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Mismatch in handshake protocol version (received handshake using protocol %s, expected %s).", payload.getString(VERSION), VERSION_NUMBER);
            return;
        }

        // Any ACTION other than HS1 or HS2 falls through the switch and does nothing.
        switch(payload.getString(ACTION)) {
            case HS1:
                handleHS1(payload, options, outbox);
                break;
            case HS2:
                handleHS2(payload, options);
                break;
        }

    }

    public Values generateHS1(String to, int validity) throws GeneralSecurityException, CryptoException {
        // The key id ties the HS2 reply and later encrypted messages back to this key pair in the
        // cache.
        String keyId = SecurityUtil.generateString(5);
        KeyPair keyPair = KeyAgreement.getKeyPair();
        // The pair is cached before the message leaves, so handleHS2 can find it when the reply
        // arrives; the validity is stored to compare with the reply's.
        cache.addEphemeralKeyPair(keyId, new EphemeralKeyPair(keyPair, validity));
        Values data = Values.init()
                .set(ACTION, HS1)
                .set(VERSION, VERSION_NUMBER)
                .set(KEY_ID, keyId)
                .set(EC_KEY, Base64.toBase64String(keyPair.getPublic().getEncoded()))
                .set(KEY_VALIDITY, Integer.toString(validity));
        // The signature covers the fields set above, so it must be set last; HandshakeSigner
        // leaves SIGNATURE out of what it signs.
        data.set(SIGNATURE, HandshakeSigner.sign(data, cryptoBoxCredentials.getPrivateSigningKey()));
        return data;
    }

    private void handleHS1(Values payload, Values options, Preset outbox) {
        try {
            // The signature is checked against the certificate the cache holds for the sender, not
            // against anything carried in the payload.
            if (!HandshakeSigner.verify(payload, getCertificate(payload, options))) {
                Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Could not verify signature in handshake.");
                return;
            }

            // The HS2 reply goes back to the sender named by options "from".
            outbox.put(options.getString("from"), generateHS2(payload, options));
        } catch(GeneralSecurityException | CryptoException e) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Failure to perform handshake. (%s)", e.getMessage());
            e.printStackTrace();
        }
    }

    Values generateHS2(Values payload, Values options) throws CryptoException, GeneralSecurityException {
        byte[] othersPubKey = Base64.decode(payload.getString(EC_KEY));
        String keyID = payload.getString(KEY_ID);
        String correspondant = options.getString("from");
        KeyPair handshakeKeyPair = KeyAgreement.getKeyPair();
        // The responder adopts the initiator's validity unchanged and echoes the same string in
        // HS2, so handleHS2 can compare it.
        int validity = Integer.parseInt(payload.getString(KEY_VALIDITY));

        // The shared key is stored before HS2 is returned and sent, so the responder can already
        // decrypt when the initiator starts using the key id.
        negotiateAndStore(othersPubKey, handshakeKeyPair.getPrivate().getEncoded(), keyID, correspondant, validity);

        Values data = Values.init()
                            .set(ACTION, HS2)
                            .set(VERSION, VERSION_NUMBER)
                            .set(KEY_ID, keyID)
                            .set(EC_KEY, Base64.toBase64String(handshakeKeyPair.getPublic().getEncoded()))
                            .set(KEY_VALIDITY, payload.getString(KEY_VALIDITY));

        data.set(SIGNATURE, HandshakeSigner.sign(data, cryptoBoxCredentials.getPrivateSigningKey()));

        return data;
    }


    private void handleHS2(Values payload, Values options) {
        try {
            if (!HandshakeSigner.verify(payload, getCertificate(payload, options))) {
                Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Could not verify signature in handshake.");
                return;
            }
            String keyId = payload.getString(KEY_ID);
            byte[] othersPub = Base64.decode(payload.getString(EC_KEY));
            if (!cache.hasEphemeralKeyPair(keyId)) {
                // No key pair of ours for this key id, so this answers no handshake we started.
                return;
            }
            EphemeralKeyPair myKeyPair = cache.getEphemeralKeyPair(keyId);
            int valInt = Integer.parseInt(payload.getString(KEY_VALIDITY));
            // Both sides must agree on validity: if our pair was cached with 10 but HS2 carries
            // 20, the reply is rejected and no key is stored.
            if (myKeyPair.validFor() != valInt) {
                Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Different validity for ephemeral key pairs. (%d vs. %d)", myKeyPair.validFor(), valInt);
                return;
            }
            byte[] myPriv = myKeyPair.getKeyPair().getPrivate().getEncoded();
            negotiateAndStore(othersPub, myPriv, keyId, options.getString("from"), valInt);
        } catch (GeneralSecurityException e) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Failure to perform handshake. (%s)", e.getMessage());
            e.printStackTrace();
        }
    }

    private void negotiateAndStore(byte[] otherPublicKey, byte[] ourPrivateKey, String keyId, String correspondant, int validity) throws GeneralSecurityException {
        // If a key for this correspondent and key id already exists it is kept, so a repeated HS1
        // or HS2 with the same key id does not replace it.
        if (!cache.hasEphemeralSymKey(correspondant, keyId)) {
            byte[] symKey = KeyAgreement.doKeyAgreement(otherPublicKey, ourPrivateKey);
            // The stored key records the validity, the key id and our own UID alongside the
            // derived bytes.
            EphemeralSymKey ephemeralSymKey = new EphemeralSymKey(symKey, validity, keyId,cryptoBoxCredentials.getUID());
            cache.putEphemeralSymKey(correspondant, ephemeralSymKey);
        }
    }

    /**
     * Only the sender in options "from" selects the certificate; the payload argument is not
     * consulted.
     */
    X509Certificate getCertificate(Values payload, Values options) throws CertificateException {
        return cache.getCertificate(options.getString("from"));
    }
}
