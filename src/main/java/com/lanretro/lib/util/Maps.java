package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {}

    /**
     * A map that is built by chaining p(key, value).
     */
    public static final class Builder extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        public Builder p(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    public static Builder b() {
        return new Builder();
    }

    /**
     * Puts the value at the nested key path, creating maps on the way.
     */
    @SuppressWarnings("unchecked")
    public static void putIn(Map<String, Object> map, Object value, String... keys) {
        Map<String, Object> current = map;
        for (int i = 0; i < keys.length - 1; i++) {
            // An existing non-map value at a middle key fails with ClassCastException. At least
            // one key is needed, or the last index is -1.
            current = (Map<String, Object>) current.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        // For example, putIn(m, 5, "a", "b") gives {a={b=5}}.
        current.put(keys[keys.length - 1], value);
    }

    /**
     * Reads a nested key path; null where a step is missing.
     */
    public static Object getIn(Map<String, Object> map, String... keys) {
        Object current = map;
        for (String key : keys) {
            // A non-map value along the path gives null, the same as a missing key or a stored
            // null.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    /**
     * Puts only a non-null value.
     */
    public static <K, V> void put(Map<K, V> map, K key, V value) {
        // A null value is skipped, so the key is never present with null.
        if (value != null) {
            map.put(key, value);
        }
    }
}
