/*
 * A read-only view of a notification wrapper that exposes its packed body and serialized bytes; a
 * null wrapper fails at construction.
 */
package com.meltatia.api.facade;

import api.v1.NotificationWrapper;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.util.Objects;

public class NotificationWrapperFacade {
    private final NotificationWrapper wrapper;

    public NotificationWrapperFacade(NotificationWrapper wrapper) {
        this.wrapper = Objects.requireNonNull(wrapper);
    }

    public Any body() {
        return wrapper.getBody();
    }

    public ByteString toByteString() {
        return wrapper.toByteString();
    }
}
