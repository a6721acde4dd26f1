package io.norvimex.outbox;

import java.util.HashMap;
import java.util.Map;

/**
 * A String-keyed map of values: payloads, options and parsed packets.
 */
public class Values extends HashMap<String, Object> {

    public static Values init() {
        return new Values();
    }

    public static Values init(String key, Object value) {
        return new Values().set(key, value);
    }

    /**
     * Copies a map, such as a parsed packet or JSON object. Anything else gives null.
     */
    public static Values init(Object object) {
        // Null also gives null.
        if (!(object instanceof Map)) {
            return null;
        }
        Values values = new Values();
        ((Map<?, ?>) object).forEach((key, value) -> values.put(String.valueOf(key), value));
        return values;
    }

    public Values set(String key, Object value) {
        put(key, value);
        return this;
    }

    public boolean has(String key) {
        // False both for a missing key and for one mapped to null.
        return get(key) != null;
    }

    public String getString(String key) {
        return getGeneric(String.class, key, null);
    }

    public Integer getInt(String key) {
        Number number = getGeneric(Number.class, key, null);
        // Gson parses every number as a Double; intValue truncates 3.9 to 3, and a Double above
        // Integer.MAX_VALUE gives Integer.MAX_VALUE.
        return number == null ? null : number.intValue();
    }

    /**
     * The map under the key, such as the "payload" of a packet, as Values.
     */
    public Values getValues(String key) {
        // A shallow copy; setting keys on it does not change this map.
        return init(get(key));
    }

    public <T> T getGeneric(Class<T> type, String key, T otherwise) {
        // The key goes through TypeTest.get as a path, so "a.b" reads "b" inside "a", never a key
        // named "a.b".
        return TypeTest.get(type, this, key, otherwise);
    }

    public Map<String, Object> toMap() {
        // This map itself, so changes through it change these Values.
        return this;
    }
}
