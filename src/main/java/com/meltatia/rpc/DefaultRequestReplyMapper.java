/*
 * Tracks requests awaiting a reply in a concurrent map keyed by message id. register stores a
 * settable future and returns a view of it bounded by a timeout, run on one shared timer thread.
 * complete removes the entry and then sets its value, so a late or unknown reply is dropped. A
 * gauge reports how many requests are pending.
 */
package com.meltatia.rpc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Pending requests by message id. A reply completes its request; a request with no reply in time
 * fails with a TimeoutException and is forgotten.
 */
public class DefaultRequestReplyMapper {
    /**
     * Shared by every instance. The thread is a daemon, so it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("reply-timeout-%d").build());

    private final Map<UUID, SettableFuture<ResponseWrapperFacade>> pending = new ConcurrentHashMap<>();

    public DefaultRequestReplyMapper() {
        // The no-argument form reports to Micrometer's global registry.
        this(null, Metrics.globalRegistry);
    }

    public DefaultRequestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
        // The gauge reads the live map's size each time it is sampled.
        meterRegistry.gaugeMapSize("rpc.reply.pending", Tags.empty(), pending);
    }

    public ListenableFuture<ResponseWrapperFacade> register(UUID messageId, Duration timeout) {
        SettableFuture<ResponseWrapperFacade> reply = SettableFuture.create();
        pending.put(messageId, reply);
        // On timeout the pending future is cancelled, which also removes it here.
        reply.addListener(() -> pending.remove(messageId), MoreExecutors.directExecutor());
        // Example: with a 5-second timeout and no reply, the returned future fails at 5 seconds
        // and cancels reply, whose listener then drops the entry.
        return Futures.withTimeout(reply, timeout, TIMER);
    }

    public boolean contains(UUID messageId) {
        return pending.containsKey(messageId);
    }

    public void complete(UUID messageId, ResponseWrapperFacade respw) {
        // The entry is removed before it is set, so a duplicate reply for the same id finds
        // nothing and is ignored.
        SettableFuture<ResponseWrapperFacade> reply = pending.remove(messageId);
        if (reply != null) {
            reply.set(respw);
        }
    }
}
