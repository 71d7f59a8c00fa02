/*
 * Holds a service's name and raw bytes, readable as UTF-8 text or as a Guava byte source.
 */
package com.meltatia.ups;

import com.google.common.io.ByteSource;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A bound user-provided service: a name and its raw content.
 */
public class RawServiceInfo {
    private final String name;
    private final byte[] content;

    public RawServiceInfo(String name, byte[] content) {
        this.name = Objects.requireNonNull(name);
        // The array is kept as given, not copied, so later changes by the caller show through
        // read() and toByteSource().
        this.content = Objects.requireNonNull(content);
    }

    public String name() {
        return name;
    }

    public String read() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public ByteSource toByteSource() {
        return ByteSource.wrap(content);
    }
}
