/*
 * Decrypts incoming payloads that carry a CIPHER_TEXT entry and hands the parsed JSON result to
 * the notifier. call first checks the protocol version, then picks a key source. One source is a
 * shared key derived from the sender's long-term public key and our private key. The other is an
 * ephemeral symmetric key that HandshakeBox negotiated and stored in the cache under the sender
 * and KEY_ID. Both paths run on a Worker task, because either may block until the cache holds the
 * needed key.
 */
package io.norvimex.cryptobox;

import io.norvimex.cryptobox.cache.CryptoCache;
import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Log;
import io.norvimex.outbox.Notifier;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.Preset;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;
import io.norvimex.security.Crypto;
import io.norvimex.security.EphemeralSymKey;
import io.norvimex.security.KeyAgreement;
import io.norvimex.util.Worker;

import org.bouncycastle.util.encoders.Base64;

public final class DecryptBox implements Inbox {

    public static final String PROTOCOL_VERSION = "VERSION";
    public static final String PROTOCOL_VERSION_NUMBER = "0.2.0";

    public static final String CIPHER_TEXT = "CIPHER_TEXT";
    private final byte[] privateKey;
    private final Notifier notifier;
    private final CryptoCache cache;

    public DecryptBox(byte[] privateKey, Notifier notifier, CryptoCache cache) {
        this.privateKey = privateKey;
        this.notifier = notifier;
        this.cache = cache;
    }

    /**
     * Claims any payload with a CIPHER_TEXT entry; the version and key checks happen later in
     * call, so a claimed payload can still be dropped.
     */
    public boolean filter(Values payload, Values options) {
        return payload.containsKey(CIPHER_TEXT);
    }

    @Override
    public void call(Values payload, Values options, Preset outbox) {
        if (!payload.has(PROTOCOL_VERSION)) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Missing decrypt protocol version in payload.");
            return;
        }

        if (!PROTOCOL_VERSION_NUMBER.equals(payload.getString(PROTOCOL_VERSION))) {
            Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_TRANSPORT, "Mismatch in decrypt protocol version. (Received encrypted message using protocol %s, expected %s.)", payload.getString(PROTOCOL_VERSION), PROTOCOL_VERSION_NUMBER);
            return;
        }
        // LONG_TERM_KEY is tested first, so a payload carrying both markers takes the long-term
        // path; one carrying neither is silently ignored.
        if (payload.containsKey(HandshakeBox.LONG_TERM_KEY)) {
            decryptUsingLongTermKeys(payload, options);
        } else if (payload.containsKey(HandshakeBox.KEY_ID)) {
            decryptUsingHS(payload, options);
        }
    }

    private void decryptUsingHS(Values payload, Values options) {
        // The wait for the handshake key can block, so it runs off the caller's thread; any
        // failure is printed and nothing is notified.
        Worker.submit(() -> {
            try {
                EphemeralSymKey symKey = cache.waitForEphemeralSymKeyForDecryption(options.getString("from"), payload.getString(HandshakeBox.KEY_ID));
                byte[] cipherText = Base64.decode(payload.getString(CIPHER_TEXT));
                // The decrypted bytes become a String with the platform default charset before
                // JSON parsing.
                String json = new String(Crypto.decrypt(symKey.useKeyForDecryption(options.getString("from")), cipherText));
                Values data = Values.init(Util.JSONParse(json));
                notifier.notify(data, options);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    private void decryptUsingLongTermKeys(Values payload, Values options) {
        Worker.submit(() -> {
            try {
                byte[] othersPublicKey;
                // A cached key is used directly; otherwise the task blocks until the sender's
                // public key arrives in the cache.
                if (cache.hasPublicLongtermEncryptionKey(options.getString("from"))) {
                    othersPublicKey = cache.getPublicLongtermEncryptionKey(options.getString("from"));
                } else {
                    othersPublicKey = cache.waitForPublicLongtermEncryptionKey(options.getString("from"));
                }
                byte[] cipherText = Base64.decode(payload.getString(CIPHER_TEXT));
                byte[] key = KeyAgreement.doKeyAgreement(othersPublicKey, privateKey);
                String json = new String(Crypto.decrypt(key, cipherText));
                Values data = Values.init(Util.JSONParse(json));
                notifier.notify(data, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
