package io.norvimex.outbox;

import java.util.Map;

/**
 * Reads typed values out of parsed maps, without throwing on a missing key or another type.
 */
public class TypeTest {

    /**
     * The value under the key if the object is a map, else null.
     */
    public static Object any(Object object, String key) {
        return object instanceof Map ? ((Map<?, ?>) object).get(key) : null;
    }

    /**
     * The value at the path, whose keys are joined by dots ("response.uids"), if it is of the
     * type; otherwise the default.
     */
    public static <T> T get(Class<T> type, Object object, String path, T otherwise) {
        // A path without dots is one key; once a step is not a map, every later step gives null.
        for (String key : path.split("\\.")) {
            object = any(object, key);
        }
        // A missing key, JSON null or other type gives the default; "response.uids" on
        // {"response":{"uids":[]}} gives the list.
        return type.isInstance(object) ? type.cast(object) : otherwise;
    }
}
