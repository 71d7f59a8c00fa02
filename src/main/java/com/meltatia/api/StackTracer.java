package com.meltatia.api;

/**
 * Reports an error that a request handler raised, for example to an error tracker.
 */
public interface StackTracer {
    /**
     * Called once per failed request, before its error status is built.
     */
    void trace(Throwable err);
}
