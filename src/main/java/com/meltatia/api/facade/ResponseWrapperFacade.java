/*
 * A read-only view of a response wrapper that exposes its headers, body, status and serialized
 * bytes; a null wrapper fails at construction.
 */
package com.meltatia.api.facade;

import api.v1.ErrorCode;
import api.v1.Headers;
import api.v1.ResponseWrapper;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.util.Objects;

public class ResponseWrapperFacade {
    private final ResponseWrapper wrapper;

    public ResponseWrapperFacade(ResponseWrapper wrapper) {
        this.wrapper = Objects.requireNonNull(wrapper);
    }

    public Headers headers() {
        return wrapper.getHeaders();
    }

    public Any body() {
        return wrapper.getBody();
    }

    /**
     * Builds a new Status record on each call, copying the code and text out of the wrapper's
     * status message.
     */
    public Status status() {
        return new Status(wrapper.getStatus().getErrorCode(), wrapper.getStatus().getErrorText());
    }

    public ByteString toByteString() {
        return wrapper.toByteString();
    }

    /**
     * A plain pair that keeps callers off the generated status message type.
     */
    public record Status(ErrorCode errorCode, String errorText) {}
}
