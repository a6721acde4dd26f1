/*
 * Checked exception CryptoCache throws after removing a used-up symmetric key.
 */
package io.norvimex.cryptobox.cache;

public class EphemeralSymKeyExpiredException extends Exception {

    public EphemeralSymKeyExpiredException(String message) {

        super(message);
    }
}
