/*
 * Holds the reply future of a sent request and lets callers attach a callback that runs on an
 * executor they choose.
 */
package com.meltatia.rpc;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.facade.ResponseWrapperFacade;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * A sent request whose reply is still to come.
 */
public class WrappedQueuePost {
    private final ListenableFuture<ResponseWrapperFacade> reply;

    public WrappedQueuePost(ListenableFuture<ResponseWrapperFacade> reply) {
        this.reply = Objects.requireNonNull(reply);
    }

    /**
     * When no reply came in time, the callback's failure branch receives the timeout.
     */
    public void addCallback(FutureCallback<ResponseWrapperFacade> callback, Executor executor) {
        Futures.addCallback(reply, callback, executor);
    }
}
