/*
 * Built for one request with its span, work unit, transaction and handler; the caller runs it and
 * reads the result through get(). run() has two phases. The handler phase turns any failure into
 * an error status, and its finally block finishes the span and stops the timer, so both cover only
 * the handler. The reply phase acknowledges, builds the ResponseWrapper and completes the future,
 * and a failure there completes the future exceptionally.
 */
package com.meltatia.dispatch;

import api.v1.ApiFactory;
import api.v1.Headers;
import api.v1.ResponseWrapper;
import api.v1.Status;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Any;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.WorkUnit;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.tag.Tags;
import io.vavr.CheckedRunnable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a handler inside the request's span and never throws: a failing handler gives an error
 * reply. The message is acknowledged if the handler has not done it, and the outcome (reply with
 * the request's message id and reply-to) completes the future of get().
 */
public class SafeRequestHandler implements CheckedRunnable {
    private static final Logger log = LoggerFactory.getLogger(SafeRequestHandler.class);

    private final MeterRegistry meterRegistry;
    private final Tracer tracer;
    private final RequestWrapperFacade reqw;
    private final CompositeStackTracer stackTracer;
    private final Span span;
    private final WorkUnit unit;
    private final TransactionalRequest<?, ?> tx;
    private final TransactionalRequestHandler<?, ?> handler;
    /**
     * Completed only by run(); until then get() returns a pending future.
     */
    private final SettableFuture<TransactionalRequestOutcome> outcome = SettableFuture.create();

    public SafeRequestHandler(
            MeterRegistry meterRegistry,
            Tracer tracer,
            RequestWrapperFacade reqw,
            ApiFactory apiFactory,
            CompositeStackTracer stackTracer,
            Span span,
            WorkUnit unit,
            TransactionalRequest<?, ?> tx,
            TransactionalRequestHandler<?, ?> handler) {
        this.meterRegistry = meterRegistry;
        this.tracer = tracer;
        this.reqw = reqw;
        this.stackTracer = stackTracer;
        this.span = span;
        this.unit = unit;
        this.tx = tx;
        this.handler = handler;
    }

    public TransactionalRequest<?, ?> getTransaction() {
        return tx;
    }

    public ListenableFuture<TransactionalRequestOutcome> get() {
        return outcome;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void run() {
        // Example: a body type URL ending in "api.v1.CreateOrder" gives "create_order", which is
        // used as the metric tag and in the log line.
        String operation = PlatformUtil.toLowerUnderscore(reqw.body().getTypeUrl());
        Timer.Sample sample = Timer.start(meterRegistry);
        // Stays the default Status when the handler succeeds and is reassigned only in the catch.
        Status status = Status.getDefaultInstance();
        // try-with-resources closes the scope before the catch runs, and the raw cast is needed
        // because the handler's and tx's wildcard types cannot be matched.
        try (Scope scope = tracer.activateSpan(span)) {
            ((TransactionalRequestHandler) handler).apply(tx);
        } catch (Throwable err) {
            // Catches Throwable, so an Error also becomes an error reply; the last argument logs
            // the stack trace.
            log.error("request {} failed: {}", operation, err.toString(), err);
            Tags.ERROR.set(span, true);
            // Reports err to every tracer and gives ERR_SYSTEM with the message or, if that is
            // null, the class name.
            status = stackTracer.toStatus(err);
        } finally {
            // Finished whether or not the handler succeeded, and after the error tag is set.
            span.finish();
            // Each request is recorded in the "dispatch.request" timer, tagged with its operation
            // and the name of its status code.
            sample.stop(meterRegistry.timer("dispatch.request", "operation", operation, "status", status.getErrorCode().name()));
        }
        try {
            // The handler may already have acknowledged; otherwise the request is acknowledged
            // here, even after a failure.
            if (!tx.isAcknowledged()) {
                tx.ack();
            }
            // Only the message id and reply-to are copied from the request headers; all other
            // header fields stay unset.
            Headers headers = Headers.newBuilder()
                    .setMessageId(reqw.headers().getMessageId())
                    .setReplyTo(reqw.headers().getReplyTo())
                    .build();
            // The body packs whatever the handler put into the reply builder, even if it failed
            // partway.
            ResponseWrapper reply = ResponseWrapper.newBuilder()
                    .setHeaders(headers)
                    .setBody(Any.pack(tx.reply().build()))
                    .setStatus(status)
                    .build();
            // A failed handler's notifications and events are dropped with its transaction.
            boolean ok = status.getErrorCode() == api.v1.ErrorCode.OK;
            // The outcome is keyed by the work unit's key, not by the request's routing key.
            outcome.set(new TransactionalRequestOutcome(
                    new ResponseWrapperFacade(reply),
                    unit.key(),
                    ok ? tx.notifications() : List.of(),
                    ok ? tx.events() : List.of()));
        } catch (Throwable err) {
            // Failures while acknowledging or building the reply complete the future
            // exceptionally, so run() itself never throws.
            outcome.setException(err);
        }
    }
}
