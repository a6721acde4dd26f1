/*
 * Checked exception for this package, carrying either a cause or a message built by String.format.
 */
package io.norvimex.security.publickeylookup;

public class PublicKeyLookupException extends Exception {

    public PublicKeyLookupException(Exception e) {
        super(e);
    }

    public PublicKeyLookupException(String s, Object... args) {
        // The message is run through String.format, so post() passes server text as an argument to
        // "%s" rather than as the format itself.
        super(String.format(s, args));
    }
}
