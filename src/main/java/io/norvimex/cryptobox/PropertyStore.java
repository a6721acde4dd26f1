/*
 * Loads a configuration from a Java properties file and turns it into typed, validated final
 * fields. Each Property constant pairs a key in the file with a validator that checks the raw
 * string and returns a typed value. The constructor validates every property in a fixed order and
 * assigns the results. A final cross-check then requires exactly one of certificate exchange and
 * public key lookup to be enabled. Any failure throws the unchecked PropertyStoreException, so no
 * half-built store is returned.
 */
package io.norvimex.cryptobox;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class PropertyStore {

    /**
     * A relative path, which Paths.get resolves against the process's working directory.
     */
    private final static String DEFAULT_CONFIGURATION = "config_files/default.config";

    /**
     * Each field holds the typed value of the Property constant of the same name and is set once
     * by the constructor.
     */
    public final boolean AUTOMATIC_REKEYING;
    public final String BACKEND_IP;
    public final int BACKEND_PORT;
    public final long CACHE_EXPIRATION;
    public final String CERTIFICATE_EXCHANGE_KEYSTORE;
    public final boolean CERTIFICATE_EXCHANGE_ENABLED;
    public final int DEFAULT_KEY_VALIDITY;
    public final String KDI_KEY_STORES_PATH;
    public final String KEY_DIST_CREDENTIALS;
    public final String KEY_PATH;
    public final String PRIVATE_API_KEY;
    public final String PUBLIC_API_KEY;
    public final boolean PUBLIC_KEY_LOOKUP_ENABLED;
    public final String PUBLIC_KEY_LOOKUP_URL;
    public final boolean REQUIRE_SIGNED_KEYS;
    public final String SIGNING_KEY_ALIAS;
    public final String TRUST_STORE;
    public final String TRUST_STORE_PASSWORD;


    public enum Property {
        AUTOMATIC_REKEYING ("automatic_rekeying", "", BOOLEAN_VALIDATOR),
        BACKEND_IP ("backend_IP", "", HOSTNAME_VALIDATOR),
        /**
         * Parses with INTEGER_VALIDATOR, then bounds the result: "8080" gives 8080, while "0" or
         * "70000" throws.
         */
        BACKEND_PORT ("backend_port", "", (property, value) -> {
            int port = (int)INTEGER_VALIDATOR.validate(property, value);
            if (port < 1 || port > 65535) throw new PropertyStoreException("'%s' (%s) is not a valid port.", property.name, property.description);
            return port;
        }),
        CACHE_EXPIRATION ("cache_expiration", "", LONG_VALIDATOR),
        CERTIFICATE_EXCHANGE_ENABLED ("certificate_exchange_enabled", "", BOOLEAN_VALIDATOR),
        CERTIFICATE_EXCHANGE_KEYSTORE ("certificate_exchange_keystore", "", FILE_VALIDATOR),
        DEFAULT_KEY_VALIDITY ("default_key_validity", "", INTEGER_VALIDATOR),
        /**
         * mkdirs creates the directory and any missing parents as a side effect of validation; the
         * check afterward also accepts a directory that already existed.
         */
        KDI_KEY_STORES_PATH ("kdi_key_stores_path", "", (property, value) -> {
            File file = new File(value);
            file.mkdirs();
            if (!file.isDirectory()) throw new PropertyStoreException("Directory '%s' (%s) could not be created.", property.name, property.description);
            return value;
        }),
        KEY_DIST_CREDENTIALS ("key_dist_credentials", "", STRING_VALIDATOR),
        KEY_PATH ("key_path", "", STRING_VALIDATOR),
        PRIVATE_API_KEY ("private_api_key", "", STRING_VALIDATOR),
        PUBLIC_API_KEY ("public_api_key", "", STRING_VALIDATOR),
        PUBLIC_KEY_LOOKUP_ENABLED ("public_key_lookup_enabled", "", BOOLEAN_VALIDATOR),
        PUBLIC_KEY_LOOKUP_URL ("public_key_lookup_url", "", HOSTNAME_VALIDATOR),
        REQUIRE_SIGNED_KEYS ("require_signed_keys", "", BOOLEAN_VALIDATOR),
        SIGNING_KEY_ALIAS ("signing_key_alias", "", NON_EMPTY_STRING_VALIDATOR),
        TRUST_STORE ("trust_store", "", NON_EMPTY_STRING_VALIDATOR),
        TRUST_STORE_PASSWORD ("trust_store_password", "", STRING_VALIDATOR);

        public final String name;
        public final String description;
        /**
         * Converts the raw string; its result type must match the cast the constructor applies to
         * this property.
         */
        final PropertyValidator validator;

        Property(String name, String description, PropertyValidator validator) {
            this.name = name;
            this.description = description;
            this.validator = validator;
        }

        Object validate(Properties properties) throws PropertyStoreException {
            // A missing key throws, so validators are only given values that are present in the
            // properties.
            if (!properties.containsKey(name)) throw new PropertyStoreException("'%s' (%s) is not defined in the properties. Please define it.", name, description);
            return validator.validate(this, properties.getProperty(name));
        }
    }

    public PropertyStore(Properties properties) throws PropertyStoreException {
        // The casts unbox the validators' results, so each must return the matching type:
        // BOOLEAN_VALIDATOR a Boolean, INTEGER_VALIDATOR an Integer, LONG_VALIDATOR a Long, or the
        // cast throws ClassCastException. The first failing property stops construction.
        AUTOMATIC_REKEYING = (boolean) Property.AUTOMATIC_REKEYING.validate(properties);
        BACKEND_IP = (String) Property.BACKEND_IP.validate(properties);
        BACKEND_PORT = (int) Property.BACKEND_PORT.validate(properties);
        CACHE_EXPIRATION = (long) Property.CACHE_EXPIRATION.validate(properties);
        CERTIFICATE_EXCHANGE_ENABLED = (boolean) Property.CERTIFICATE_EXCHANGE_ENABLED.validate(properties);
        CERTIFICATE_EXCHANGE_KEYSTORE = (String) Property.CERTIFICATE_EXCHANGE_KEYSTORE.validate(properties);
        DEFAULT_KEY_VALIDITY = (int) Property.DEFAULT_KEY_VALIDITY.validate(properties);
        KDI_KEY_STORES_PATH = (String) Property.KDI_KEY_STORES_PATH.validate(properties);
        KEY_DIST_CREDENTIALS = (String) Property.KEY_DIST_CREDENTIALS.validate(properties);
        KEY_PATH = (String) Property.KEY_PATH.validate(properties);
        PRIVATE_API_KEY = (String) Property.PRIVATE_API_KEY.validate(properties);
        PUBLIC_API_KEY = (String) Property.PUBLIC_API_KEY.validate(properties);
        PUBLIC_KEY_LOOKUP_ENABLED = (boolean) Property.PUBLIC_KEY_LOOKUP_ENABLED.validate(properties);
        PUBLIC_KEY_LOOKUP_URL = (String) Property.PUBLIC_KEY_LOOKUP_URL.validate(properties);
        REQUIRE_SIGNED_KEYS = (boolean) Property.REQUIRE_SIGNED_KEYS.validate(properties);
        SIGNING_KEY_ALIAS = (String) Property.SIGNING_KEY_ALIAS.validate(properties);
        TRUST_STORE = (String) Property.TRUST_STORE.validate(properties);
        TRUST_STORE_PASSWORD = (String) Property.TRUST_STORE_PASSWORD.validate(properties);
        // Runs only after every field is assigned, since it reads two of them.
        postValidation();
    }

    private void postValidation() {
        // Both flags false is rejected here, and both true is rejected below, so exactly one of
        // the two must be true.
        if (!CERTIFICATE_EXCHANGE_ENABLED && !PUBLIC_KEY_LOOKUP_ENABLED) throw new PropertyStoreException("Disabling authentication not allowed. Set either '%s' or '%s' to true.",
                Property.CERTIFICATE_EXCHANGE_ENABLED.name, Property.PUBLIC_KEY_LOOKUP_ENABLED.name);

        if (CERTIFICATE_EXCHANGE_ENABLED && PUBLIC_KEY_LOOKUP_ENABLED) throw new PropertyStoreException("Use either KDI or certificate exchange, not both. Set either '%s' or '%s' to false.",
                Property.CERTIFICATE_EXCHANGE_ENABLED.name, Property.PUBLIC_KEY_LOOKUP_ENABLED.name);
    }

    public static PropertyStore loadDefault() throws IOException {
        return load(DEFAULT_CONFIGURATION);
    }

    public static PropertyStore load(String pathToProperties) throws IOException {
        // try-with-resources closes the channel even when parsing or validation throws; a missing
        // file surfaces as an IOException.
        try (SeekableByteChannel sbc = Files.newByteChannel(Paths.get(pathToProperties))) {
            Properties properties = new Properties();
            // Properties.load on a byte stream reads ISO-8859-1, with escapes for any other
            // characters.
            properties.load(Channels.newInputStream(sbc));
            return new PropertyStore(properties);
        }
    }

    static interface PropertyValidator {
        Object validate(Property property, String value) throws PropertyStoreException;
    }

    final static PropertyValidator HOSTNAME_VALIDATOR = (property, value) -> {
        // Only an empty value is rejected; no further hostname syntax is checked.
        if (value.length() == 0) throw new PropertyStoreException("'%s' (%s) is not a valid hostname. (%s)", property.name, property.description, value);
        return value;
    };

    final static PropertyValidator FILE_VALIDATOR = (property, value) -> {
        File file = new File(value);
        // Accepts the value only when it names an existing regular file; a directory or a missing
        // path throws.
        if (file.exists() && (!file.exists() || file.isFile())) return value;
        throw new PropertyStoreException("'%s' (%s) does not exist.", property.name, property.description);
    };

    /**
     * Accepts any value, including the empty string.
     */
    final static PropertyValidator STRING_VALIDATOR = (property, value) -> value;

    final static PropertyValidator NON_EMPTY_STRING_VALIDATOR = (property, value) -> {
        if (value.length() == 0) throw new PropertyStoreException("'%s' (%s) is not a non-empty string.", property.name, property.description);
        return value;
    };

    final static PropertyValidator INTEGER_VALIDATOR = (property, value) -> {
        try {
            // Integer.parseInt rejects surrounding spaces and values beyond int range, such as
            // "2147483648", which end in the exception below.
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
        }
        throw new PropertyStoreException("'%s' (%s) is not a valid number. (%s)", property.name, property.description, value);
    };

    final static PropertyValidator LONG_VALIDATOR = (property, value) -> {
        try {
            // Works like INTEGER_VALIDATOR, but with the long range.
            return Long.parseLong(value);
        } catch(NumberFormatException e) {
        }
        throw new PropertyStoreException("'%s' (%s) is not a valid number. (%s)", property.name, property.description, value);
    };

    final static PropertyValidator BOOLEAN_VALIDATOR = (property, value) -> {
        // Case is ignored, so "TRUE" and "False" pass; anything else, such as "yes" or "1",
        // throws.
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new PropertyStoreException("'%s' (%s) is not a valid boolean. (%s)", property.name, property.description, value);
    };
}
