package io.norvimex.security;

/**
 * Symmetric key which has only a limited number of uses. Each encryption and each decryption of data from
 * another sender uses up one use; decrypting data sent by the local user does not.
 *
 * Usage:
 * EphemeralSymKey k = new EphemeralSymKey(symkey, 10, "mykey", myUid);
 * try {
 *     Crypto.encrypt(k.useKeyForEncryption(), data);
 * } catch (EphemeralSymKeyException e) {
 *
 * }
 * try {
 *     Crypto.decrypt(k.useKeyForDecryption(sender), data);
 * } catch (EphemeralSymKeyException e) {
 *
 * }
 */
public class EphemeralSymKey {

    /** Thrown when the key has no uses left. */
    public class EphemeralSymKeyException extends Exception {
        public EphemeralSymKeyException(String s) {
            super(s);
        }
    }

    /**
     * usesLeft counts the remaining uses. Only encryption and decrypting data from other senders
     * lower it.
     */
    private int usesLeft;
    /**
     * The caller's array is held and handed out as is, so a change by any holder affects every
     * later use.
     */
    private byte[] key;
    private String keyId;
    private String myUid;

    /**
     * constructor
     *
     * @param key       The symmetric key this object represents
     * @param validFor  The number of times this key is valid for encryption
     * @param keyId     The id used to identify this key with peers
     * @param myUid     The uid of the local user, used to recognize data sent by the local user itself.
     */
    public EphemeralSymKey(byte[] key, int validFor, String keyId, String myUid) {
        // validFor is not checked. With 0 or less, no encryption is allowed, but with exactly 0
        // the local user's own data still decrypts.
        usesLeft = validFor;
        this.key = key;
        this.keyId = keyId;
        this.myUid = myUid;
    }

    public synchronized byte[] useKeyForEncryption() throws EphemeralSymKeyException {
        // The check and the decrement run under the same lock, so two threads cannot both take the
        // last use.
        if (usesLeft < 1) { throw new EphemeralSymKeyException("key not valid anymore"); }
        --usesLeft;
        return key;
    }

    public synchronized byte[] useKeyForDecryption(String sender) throws EphemeralSymKeyException {
        // A null sender throws NullPointerException.
        if (sender.equals(myUid)) {
            // Own data still decrypts after every use is spent at 0; only a negative count blocks
            // it.
            if (usesLeft < 0) { throw new EphemeralSymKeyException("key not valid anymore"); }
            return key;
        }
        if (usesLeft < 1) { throw new EphemeralSymKeyException("key not valid anymore"); }
        --usesLeft;
        return key;
    }

    public synchronized int usesLeftForEncryption() { return usesLeft; }

    public synchronized int usesLeftForDecryption(String sender) {
        // The +1 matches the rule above that own data decrypts down to zero uses. For example,
        // usesLeft 0 reports 1.
        if (sender.equals(myUid)) return usesLeft + 1;
        return usesLeft;
    }

    public String keyId() { return keyId; }

    /**
     * Equality and hash use only keyId, so two objects with the same id but different key bytes
     * are equal.
     */
    @Override
    public int hashCode() { return keyId.hashCode(); }

    @Override
    public String toString() { return "EphemeralSymKey:" + keyId; }

    @Override
    public boolean equals(Object o) {
        if ((o instanceof EphemeralSymKey)==false) return false;
        EphemeralSymKey rhs = (EphemeralSymKey)o;
        return (rhs.keyId.equals(keyId));
    }

}
