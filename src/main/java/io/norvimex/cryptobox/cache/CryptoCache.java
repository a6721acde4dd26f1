package io.norvimex.cryptobox.cache;

import io.norvimex.security.EphemeralSymKey;
import io.norvimex.util.CacheMap;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Used to cache public keys, certificates, ephemeral key pairs and ephemeral symmetric keys per uid.
 */
public class CryptoCache {

    /**
     * Two-level cache: uid to a per-uid map of keyId to EphemeralSymKey. The inner maps are
     * created without an expiry argument, so only the outer entries use the constructor's expiry.
     */
    final CacheMap<String, CacheMap<String, EphemeralSymKey>> symKeySets;
    final CacheMap<String, byte[]> publicKeys;
    final CacheMap<String, X509Certificate> certificates;

    /**
     * Creates a CryptoCache instance without expiry policy
     */
    public CryptoCache() {
        // -1 is passed as the expiry to every CacheMap; the javadoc calls this "no expiry".
        this(-1);
    }

    /**
     * Creates a CryptoCache instance with an expiry policy for all the caches
     *
     * @param expiry the expiration policy
     */
    public CryptoCache(long expiry) {

        symKeySets = new CacheMap<>(expiry);
        publicKeys = new CacheMap<>(expiry);
        certificates = new CacheMap<>(expiry);
    }


    /**
     * Held in a plain HashMap guarded by the synchronized methods below, not in a CacheMap, so
     * these entries never expire and cannot be waited for.
     */
    private final Map<String, EphemeralKeyPair> ephemeralKeyPairs = new HashMap<>();

    public synchronized void addEphemeralKeyPair(String keyId, EphemeralKeyPair keyPair) {

        ephemeralKeyPairs.put(keyId, keyPair);
    }

    public synchronized boolean hasEphemeralKeyPair(String keyId) {

        return ephemeralKeyPairs.containsKey(keyId);
    }

    /**
     * Despite the name this is a take: the pair is removed, so a second call with the same keyId
     * returns null.
     */
    public synchronized EphemeralKeyPair getEphemeralKeyPair(String keyId) {

        return ephemeralKeyPairs.remove(keyId);
    }

    /**
     * Checks if the cryptocache contains any EphemeralSymKey for the user
     *
     * @param uid full uid
     * @return true if the cryptocache contains any EphemeralSymKey for the uid otherwise false
     */

    public boolean hasEphemeralSymKey(String uid) {

        // An existing but empty inner map counts as "no key", so a uid whose keys were all removed
        // reports false.
        return uid != null
                && symKeySets.has(uid)
                && symKeySets.get(uid).size() != 0;
    }


    /**
     * Checks if the cryptocache contains an EphemeralSymKey with the specified keyId for the user
     *
     * @param uid   full uid
     * @param keyID the keyId of the EphemeralSymKey
     * @return true if the cryptocache contains an EphemeralSymKey with the keyID for the uid otherwise false
     */

    public boolean hasEphemeralSymKey(String uid, String keyID) {

        // hasEphemeralSymKey(uid) runs first so the inner map is known to exist before has(keyID)
        // is called on it.
        return hasEphemeralSymKey(uid) && symKeySets.get(uid).has(keyID);
    }

    /**
     * Stores a EphemeralSymKey in the cache
     *
     * @param uid             full uid
     * @param ephemeralSymKey the EphemeralSymKey that will be stored in the cache
     * @throws IllegalArgumentException uid or ephemeralSymKey is null or if the uid already has a EphemeralSymKey with the same keyId
     */
    public synchronized void putEphemeralSymKey(String uid, EphemeralSymKey ephemeralSymKey) {

        if (uid == null) {
            throw new IllegalArgumentException("uid cannot be null.");
        }

        if (ephemeralSymKey == null) {
            throw new IllegalArgumentException("ephemeralSymKey cannot be null.");
        }
        // The first key for a uid creates its inner map; a repeated keyId for the same uid is
        // rejected rather than overwritten. Puts are synchronized, so two first keys for a uid
        // share one inner map.
        if (!symKeySets.has(uid)) {
            symKeySets.put(uid, new CacheMap<>());
        } else if (symKeySets.get(uid).has(ephemeralSymKey.keyId())) {
            throw new IllegalArgumentException("ephemeralSymKey already exists in cache.");
        }

        symKeySets.get(uid).put(ephemeralSymKey.keyId(), ephemeralSymKey);
        // Wakes waitForEphemeralSymKeyForEncryption(uid) callers whose inner map had no key.
        notifyAll();
    }

    /**
     * Returns the EphemeralSymKey with the keyID for uid. If the EphemeralSymKey has no more usesLeftForDecryption() for the uid the EphemeralSymKey is removed and an EphemeralSymKeyExpiredException is thrown.
     * If no EphemeralSymKey for the uid exists, the method will wait for the EphemeralSymKey to be put into the cache.
     *
     * @param uid   full uid
     * @param keyId the keyId of the key that will be returned
     * @return the EphemeralSymKey with the keyID for uid
     * @throws InterruptedException            if the waiting thread is interrupted
     * @throws EphemeralSymKeyExpiredException if the EphemeralSymKey has no more usesLeftForDecryption()
     */
    public EphemeralSymKey waitForEphemeralSymKeyForDecryption(String uid, String keyId) throws InterruptedException, EphemeralSymKeyExpiredException {

        // Blocks first until the uid's map exists, then until the keyId appears in it.
        EphemeralSymKey ephemeralSymKey = symKeySets.waitFor(uid).waitFor(keyId);

        // Decryption uses are counted per uid, so the same key can be spent for one uid and still
        // live for another.
        if (ephemeralSymKey.usesLeftForDecryption(uid) > 0) {
            return ephemeralSymKey;
        } else {
            // A spent key is removed before throwing, so later calls for the same keyId wait
            // instead of throwing again.
            symKeySets.get(uid).remove(keyId);
            throw new EphemeralSymKeyExpiredException(String.format("EphemeralSymKey with keyId %s for uid %s has expired.",
                    keyId, uid));
        }
    }

    /**
     * Returns the EphemeralSymKey with the keyID for uid. If the EphemeralSymKey has no more usesLeftForEncryption() the EphemeralSymKey is removed and an EphemeralSymKeyExpiredException is thrown.
     * If no EphemeralSymKey for the uid exists, the method will wait for the EphemeralSymKey to be put into the cache.
     *
     * @param uid   full uid
     * @param keyId the keyId of the EphemeralSymKey that will be returned
     * @return the EphemeralSymKey with the keyID for uid
     * @throws InterruptedException            if the waiting thread is interrupted
     * @throws EphemeralSymKeyExpiredException if the EphemeralSymKey has no more usesLeftForEncryption()
     */
    public EphemeralSymKey waitForEphemeralSymKeyForEncryption(String uid, String keyId) throws InterruptedException, EphemeralSymKeyExpiredException {

        EphemeralSymKey ephemeralSymKey = symKeySets.waitFor(uid).waitFor(keyId);

        // Unlike decryption, encryption uses are not per uid.
        if (ephemeralSymKey.usesLeftForEncryption() > 0) {
            return ephemeralSymKey;
        } else {
            symKeySets.get(uid).remove(keyId);
            throw new EphemeralSymKeyExpiredException(String.format("EphemeralSymKey with keyId %s for uid %s has expired.",
                    keyId, uid));
        }
    }

    /**
     * Returns a non-expired EphemeralSymKey for encryption for uid. if no EphemeralSymKey for encryption for the uid exists the method will wait for an EphemeralSymKey to be put into the cache that has more usesLeftForEncryption().
     *
     * @param uid full uid
     * @return the EphemeralSymKey for the uid
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public EphemeralSymKey waitForEphemeralSymKeyForEncryption(String uid) throws InterruptedException {

        try {
            // findFirst().get() throws NoSuchElementException when the uid's map exists but is
            // empty; the catch below then waits for putEphemeralSymKey before looking again.
            EphemeralSymKey ephemeralSymKey = symKeySets.waitFor(uid).valuesStream().findFirst().get();

            if (ephemeralSymKey.usesLeftForEncryption() > 0) {
                return ephemeralSymKey;
            } else {
                // Each spent first key is dropped and the search repeats through recursion until a
                // key with uses left appears; a long run of spent keys adds one stack frame per
                // key.
                symKeySets.get(uid).remove(ephemeralSymKey.keyId());
                return waitForEphemeralSymKeyForEncryption(uid);
            }
        } catch (NoSuchElementException e) {
            synchronized (this) {
                if (symKeySets.get(uid).valuesStream().findFirst().isEmpty()) {
                    wait();
                }
            }
            return waitForEphemeralSymKeyForEncryption(uid);
        }
    }

    /**
     * Returns a non-expired EphemeralSymKey for encryption for uid. if no EphemeralSymKey for encryption for the uid exists the method will throw a NoSuchElementException.
     *
     * @param uid full uid
     * @return the EphemeralSymKey for the uid
     * @throws NoSuchElementException if no non-expired EphemeralSymKey for encryption exists for the uid
     */
    public EphemeralSymKey getEphemeralSymKeyForEncryption(String uid) {

        if (!symKeySets.has(uid)) {
            throw new NoSuchElementException(String.format("No EphemeralSymKey found for uid %s.", uid));
        }

        if (symKeySets.get(uid).size() == 0) {
            throw new NoSuchElementException(String.format("No EphemeralSymKeys found for uid %s.", uid));
        }

        try {
            // Spent keys are skipped here but not removed, unlike the waiting variant.
            return symKeySets.get(uid).valuesStream().filter(symKey -> symKey.usesLeftForEncryption() > 0).findFirst().get();
        } catch (NoSuchElementException e) {
            throw new NoSuchElementException(String.format("No valid EphemeralSymKeys found for: %s", uid));
        }
    }

    /**
     * Returns a non-expired EphemeralSymKey for decryption for uid with the specified keyId. if no EphemeralSymKey with the keyId for the uid exists the method will throw a NoSuchElementException.
     * if the EphemeralSymKey has no more usesLeftForDecryption() for the uid the EphemeralSymKey is removed and an EphemeralSymKeyExpiredException is thrown.
     *
     * @param uid   full uid
     * @param keyId the keyId of the EphemeralSymKey that will be returned
     * @return the EphemeralSymKey for the uid
     * @throws NoSuchElementException if no EphemeralSymKey with the keyId exists for the uid
     */
    public EphemeralSymKey getEphemeralSymKeyForDecryption(String uid, String keyId) throws EphemeralSymKeyExpiredException {

        if (!symKeySets.has(uid)) {
            throw new NoSuchElementException(String.format("No EphemeralSymKey found for uid %s.", uid));
        }

        if (!symKeySets.get(uid).has(keyId)) {
            throw new NoSuchElementException(String.format("No EphemeralSymKey with keyId %s found for uid %s.", keyId, uid));
        }

        // A spent key is removed before throwing, so the next call for that keyId throws
        // NoSuchElementException instead.
        if (symKeySets.get(uid).get(keyId).usesLeftForDecryption(uid) < 1) {
            symKeySets.get(uid).remove(keyId);
            throw new EphemeralSymKeyExpiredException(String.format("EphemeralSymKey with keyId %s for uid %s has expired.", keyId, uid));
        } else {
            return symKeySets.get(uid).get(keyId);
        }
    }

    /**
     * Checks if the cryptocache contains a certificate for the uid
     *
     * @param uid full uid
     * @return true if the cryptocache contains X509Certificate for the uid otherwise false
     */
    public boolean hasCertificate(String uid) {

        return uid != null
                && certificates.has(uid);
    }

    /**
     * Stores a certificate in the cache
     *
     * @param uid         full uid
     * @param certificate the certificate of the uid
     */
    public void putCertificate(String uid, X509Certificate certificate) {

        certificates.put(uid, certificate);
    }

    /**
     * Returns the certificate for the uid, if no certificate is present in the cache for the uid the method will wait for the certificate to be put into the cache
     *
     * @param uid full uid
     * @return the certificate for the uid
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public X509Certificate waitForCertificate(String uid) throws InterruptedException {

        return certificates.waitFor(uid);
    }

    /**
     * Returns the cached certificate for the uid
     *
     * @param uid full uid
     * @return the certificate for the uid
     */
    public X509Certificate getCertificate(String uid) {

        return certificates.get(uid);
    }


    /**
     * Checks if the cryptocache contains a public EC key for the specified user
     *
     * @param uid the user ID
     * @return true if the cryptocache contains a public EC key for the specified user identified by the uid
     */
    public boolean hasPublicLongtermEncryptionKey(String uid) {

        return uid != null
                && publicKeys.has(uid);
    }

    /**
     * Stores a copy of a public EC key in the cache for future use.
     *
     * @param uid       full uid
     * @param publicKey the public EC key
     */
    public void putPublicLongtermEncryptionKey(String uid, byte[] publicKey) {

        // A copy is stored so later changes to the caller's array do not alter the cache. A null
        // publicKey throws NullPointerException.
        publicKeys.put(uid, Arrays.copyOf(publicKey, publicKey.length));
    }

    /**
     * Returns the public EC key for the uid, if no public EC key is present in the cache for the uid the method will wait for the public EC key to be put into the cache
     *
     * @param uid full uid
     * @return the public EC key for the uid
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public byte[] waitForPublicLongtermEncryptionKey(String uid) throws InterruptedException {

        // Unlike getPublicLongtermEncryptionKey, the cached array is returned without a copy.
        return publicKeys.waitFor(uid);
    }

    /**
     * Returns a copy of the cached public EC key for the uid
     *
     * @param uid full uid
     * @return the public EC key for the uid
     */
    public byte[] getPublicLongtermEncryptionKey(String uid) {

        byte[] key = publicKeys.get(uid);

        // If nothing is cached for the uid, key.length throws NullPointerException.
        return Arrays.copyOf(key, key.length);
    }


}
