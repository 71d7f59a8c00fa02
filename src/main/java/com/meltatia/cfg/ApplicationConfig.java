package com.meltatia.cfg;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live key/value configuration: every read sees the latest value set, so a changed property takes
 * effect on the next read.
 */
public class ApplicationConfig {
    /**
     * Concurrent map, so reads and writes may come from any thread.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public void setLocalProperty(String key, Object value) {
        // Nulls are rejected. A later set on the same key replaces the earlier value.
        properties.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    public Object getRawProperty(String key) {
        // Returns null for an unset key.
        return properties.get(key);
    }
}
