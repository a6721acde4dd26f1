/*
 * Extends CryptoCache so that a miss on a uid's certificate or public key triggers one fetch from
 * the PublicKeyLookup, which stores both the certificate and the key, after which the answer comes
 * from the cache. The has methods perform the fetch and turn lookup or certificate errors into
 * false. The get methods call the has methods first and throw NoSuchElementException when nothing
 * could be fetched. Entries follow the expiry passed to the constructor, so once an entry has
 * expired, the next check fetches it again.
 */
package io.norvimex.cryptobox.cache;

import io.norvimex.security.publickeylookup.PublicKeyLookup;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;
import io.norvimex.security.publickeylookup.PublicKeyLookupResponse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;

/**
 * A CryptoCache implementation that retrieves and caches public keys and Certificates from a PublicKeyLookup.
 */
public class PublicKeyLookupCryptoCache extends CryptoCache {

    private final PublicKeyLookup publicKeyLookup;

    /**
     * Creates a new instance of PublicKeyLookupCryptoCache
     *
     * @param expiry          the expiration policy of the caches, if negative then no expiration time.
     * @param publicKeyLookup the publicKeyLookup instance that will be used to retrieve the keys and certificates.
     */
    public PublicKeyLookupCryptoCache(long expiry, PublicKeyLookup publicKeyLookup) {

        super(expiry);
        this.publicKeyLookup = publicKeyLookup;
    }

    /**
     * A single response fills both caches, so a certificate miss also refreshes the public key for
     * the same owner, and the reverse.
     */
    private void getKeyAndCertFromPublicKeyLookup(String owner) throws PublicKeyLookupException, CertificateException {

        PublicKeyLookupResponse response = publicKeyLookup.fetch(owner);
        putCertificate(owner, response.getCertificate());
        putPublicLongtermEncryptionKey(owner, response.getECKey());
    }

    @Override
    public boolean hasCertificate(String uid) {

        if (super.hasCertificate(uid)) {
            return true;
        } else {
            try {
                getKeyAndCertFromPublicKeyLookup(uid);
            } catch (PublicKeyLookupException | CertificateException e) {
                return false;
            }
        }
        // Rechecks the cache so the answer reflects what was actually stored, not only that the
        // fetch returned without error.
        return super.hasCertificate(uid);
    }

    @Override
    public X509Certificate getCertificate(String uid) {

        // Calling the overridden hasCertificate here is what runs the lookup on a miss.
        if (hasCertificate(uid)) {
            return super.getCertificate(uid);
        } else {
            throw new NoSuchElementException("Could not fetch certificate from KDS.");
        }
    }


    @Override
    public boolean hasPublicLongtermEncryptionKey(String uid) {

        if (super.hasPublicLongtermEncryptionKey(uid)) {
            return true;
        } else {
            try {
                getKeyAndCertFromPublicKeyLookup(uid);
            } catch (PublicKeyLookupException | CertificateException e) {
                return false;
            }
        }
        return super.hasPublicLongtermEncryptionKey(uid);
    }

    @Override
    public byte[] getPublicLongtermEncryptionKey(String uid) {

        if (hasPublicLongtermEncryptionKey(uid)) {
            return super.getPublicLongtermEncryptionKey(uid);
        } else {
            throw new NoSuchElementException("Could not fetch certificate from KDS.");
        }

    }
}
