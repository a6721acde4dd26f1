/*
 * Holds a key pair and an integer validFor count, both set once at construction and read through
 * synchronized getters.
 */
package io.norvimex.cryptobox.cache;

import java.security.KeyPair;

public class EphemeralKeyPair {

    private KeyPair keyPair;
    private int validFor;

    public EphemeralKeyPair(KeyPair keyPair, int validFor) {

        this.keyPair = keyPair;
        this.validFor = validFor;
    }

    public synchronized KeyPair getKeyPair() {

        return keyPair;
    }

    public synchronized int validFor() {

        return validFor;
    }

}
