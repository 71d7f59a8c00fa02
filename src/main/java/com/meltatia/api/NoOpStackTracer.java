/*
 * A StackTracer that ignores every error it is given.
 */
package com.meltatia.api;

public class NoOpStackTracer implements StackTracer {
    @Override
    public void trace(Throwable err) {}
}
