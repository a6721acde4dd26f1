/*
 * Unchecked configuration error whose message String.format builds from a pattern and arguments.
 */
package io.norvimex.cryptobox;

public class PropertyStoreException extends RuntimeException {
    public PropertyStoreException(String message, Object... args) {
        super(String.format(message, args));
    }
}
