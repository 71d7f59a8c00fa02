package com.meltatia.api.jpa;

import api.v1.ErrorCode;
import api.v1.Status;

import com.meltatia.api.StackTracer;

import java.util.Objects;

/**
 * All stack tracers of the application as one: reports an error to each and turns it into the error
 * status that the caller gets back.
 */
public interface CompositeStackTracer extends Iterable<StackTracer> {
    /**
     * Every tracer sees the error before the status is built. The code is always ERR_SYSTEM,
     * whatever the error type. The text falls back to the class name, so a bare
     * NullPointerException gives "java.lang.NullPointerException".
     */
    default Status toStatus(Throwable err) {
        forEach(tracer -> tracer.trace(err));
        return Status.newBuilder().setErrorCode(ErrorCode.ERR_SYSTEM).setErrorText(Objects.toString(err.getMessage(), err.getClass().getName())).build();
    }
}
