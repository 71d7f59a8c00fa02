package com.meltatia.api;

import com.meltatia.cfg.ApplicationConfig;

import io.netty.util.AsciiString;

/**
 * A named destination that messages are posted to and consumed from.
 */
public interface Topic {
    /**
     * Topics are told apart by this name.
     */
    AsciiString name();

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void configure(ApplicationConfig cfg) {}
}
