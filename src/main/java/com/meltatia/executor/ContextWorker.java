/*
 * Contract for running a checked task, answering with a listenable future.
 */
package com.meltatia.executor;

import com.google.common.util.concurrent.ListenableFuture;

import io.vavr.CheckedRunnable;

public interface ContextWorker {
    ListenableFuture<Void> submit(CheckedRunnable task);
}
