/*
 * A read-only view of a parsed request wrapper that gives handlers its headers and packed body; a
 * null wrapper fails at construction.
 */
package com.meltatia.api.facade;

import api.v1.Headers;
import api.v1.RequestWrapper;

import com.google.protobuf.Any;

import java.util.Objects;

public class RequestWrapperFacade {
    private final RequestWrapper wrapper;

    public RequestWrapperFacade(RequestWrapper wrapper) {
        this.wrapper = Objects.requireNonNull(wrapper);
    }

    public Headers headers() {
        return wrapper.getHeaders();
    }

    public Any body() {
        return wrapper.getBody();
    }
}
